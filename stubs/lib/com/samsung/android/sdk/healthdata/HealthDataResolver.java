package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the Samsung Health SDK's HealthDataResolver: inserts, updates, deletes and reads the records that
 * HealthDataStore keeps in memory. An insert stamps each record with a "datauuid" and the writer's "pkg_name"; a
 * read answers a cursor with one column per property of the data type (null where a record has no value), and per
 * other value the matching records hold. An app updates and deletes only
 * its own records. Watchers of the data type (HealthDataObserver) are told after each change.
 */
public class HealthDataResolver {
	/** The properties a data type defines: a read without a property list answers all of them. */
	private static final String[] BLOOD_GLUCOSE = { "datauuid", "create_time", "update_time", "pkg_name", "deviceuuid",
			"start_time", "time_offset", "comment", "glucose", "meal_type", "meal_time", "measurement_type",
			"sample_source_type" };

	private final HealthDataStore mStore;

	public HealthDataResolver(HealthDataStore store, Handler handler) {
		mStore = store;
	}

	public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
		List<HealthData> records = HealthDataStore.records(request.mDataType);
		synchronized (records) {
			for (HealthData data : request.mData) {
				HealthData record = new HealthData();
				record.mValues.putAll(data.mValues);
				record.putString("datauuid", UUID.randomUUID().toString());
				record.putString("pkg_name", mStore.getPackageName());
				records.add(record);
			}
		}
		return changed(request.mDataType);
	}

	public HealthResultHolder<HealthResultHolder.BaseResult> update(UpdateRequest request) {
		List<HealthData> records = HealthDataStore.records(request.mDataType);
		synchronized (records) {
			for (HealthData record : records) {
				if (owns(record) && (request.mFilter == null || request.mFilter.matches(record))) {
					record.mValues.putAll(request.mData.get(0).mValues);
				}
			}
		}
		return changed(request.mDataType);
	}

	public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
		List<HealthData> records = HealthDataStore.records(request.mDataType);
		synchronized (records) {
			for (Iterator<HealthData> i = records.iterator(); i.hasNext();) {
				HealthData record = i.next();
				if (owns(record) && (request.mFilter == null || request.mFilter.matches(record))) {
					i.remove();
				}
			}
		}
		return changed(request.mDataType);
	}

	public HealthResultHolder<ReadResult> read(ReadRequest request) {
		List<HealthData> found = new ArrayList<HealthData>();
		Set<String> columns = new LinkedHashSet<String>();
		if ("com.samsung.health.blood_glucose".equals(request.mDataType)) columns.addAll(Arrays.asList(BLOOD_GLUCOSE));
		List<HealthData> records = HealthDataStore.records(request.mDataType);
		synchronized (records) {
			for (HealthData record : records) {
				if (request.mFilter == null || request.mFilter.matches(record)) {
					found.add(record);
					columns.addAll(record.mValues.keySet());
				}
			}
			MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
			for (HealthData record : found) {
				List<Object> row = new ArrayList<Object>();
				for (String column : columns) {
					row.add(record.mValues.get(column));
				}
				cursor.addRow(row);
			}
			return new HealthResultHolder<ReadResult>(new ReadResult(cursor));
		}
	}

	/** An app may update and delete only the records it inserted. */
	private boolean owns(HealthData record) {
		return mStore.getPackageName().equals(record.get("pkg_name"));
	}

	private static HealthResultHolder<HealthResultHolder.BaseResult> changed(String dataType) {
		HealthDataObserver.notifyChange(dataType);
		return new HealthResultHolder<HealthResultHolder.BaseResult>(new HealthResultHolder.BaseResult());
	}

	public static class ReadResult extends HealthResultHolder.BaseResult {
		private final Cursor mCursor;

		ReadResult(Cursor cursor) {
			mCursor = cursor;
		}

		public Cursor getResultCursor() {
			return mCursor;
		}
	}

	/** Which records a request touches: by the value of a property. */
	public static class Filter {
		private interface Test {
			boolean matches(HealthData data);
		}

		private final Test mTest;

		private Filter(Test test) {
			mTest = test;
		}

		boolean matches(HealthData data) {
			return mTest.matches(data);
		}

		public static Filter and(final Filter... filters) {
			return new Filter(new Test() {
				public boolean matches(HealthData data) {
					for (Filter filter : filters) {
						if (!filter.matches(data)) return false;
					}
					return true;
				}
			});
		}

		public static <T> Filter eq(final String property, final T value) {
			return new Filter(new Test() {
				public boolean matches(HealthData data) {
					Integer c = compare(data.get(property), value);
					return c != null && c == 0;
				}
			});
		}

		public static <T> Filter greaterThanEquals(final String property, final T value) {
			return new Filter(new Test() {
				public boolean matches(HealthData data) {
					Integer c = compare(data.get(property), value);
					return c != null && c >= 0;
				}
			});
		}

		public static <T> Filter in(final String property, final T[] values) {
			return new Filter(new Test() {
				public boolean matches(HealthData data) {
					for (T value : values) {
						Integer c = compare(data.get(property), value);
						if (c != null && c == 0) return true;
					}
					return false;
				}
			});
		}

		/** Numbers by value, anything else by its text; null when a side is missing. */
		private static Integer compare(Object a, Object b) {
			if (a == null || b == null) return null;
			if (a instanceof Number && b instanceof Number) {
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			return a.toString().compareTo(b.toString());
		}
	}

	/** What a request names: the data type, which records (filter) and the values to write. */
	private static class Request {
		String mDataType;
		Filter mFilter;
		final List<HealthData> mData = new ArrayList<HealthData>();
	}

	@SuppressWarnings("unchecked")
	private static class RequestBuilder<B, R extends Request> {
		final R mRequest;

		RequestBuilder(R request) {
			mRequest = request;
		}

		public B setDataType(String dataType) {
			mRequest.mDataType = dataType;
			return (B) this;
		}

		public B setFilter(Filter filter) {
			mRequest.mFilter = filter;
			return (B) this;
		}

		public R build() {
			return mRequest;
		}
	}

	public static class ReadRequest extends Request {
		public static class Builder extends RequestBuilder<Builder, ReadRequest> {
			public Builder() {
				super(new ReadRequest());
			}
		}
	}

	public static class InsertRequest extends Request {
		public void addHealthData(HealthData data) {
			mData.add(data);
		}

		public void addHealthData(List<HealthData> data) {
			mData.addAll(data);
		}

		public static class Builder extends RequestBuilder<Builder, InsertRequest> {
			public Builder() {
				super(new InsertRequest());
			}
		}
	}

	public static class UpdateRequest extends Request {
		public static class Builder extends RequestBuilder<Builder, UpdateRequest> {
			public Builder() {
				super(new UpdateRequest());
			}

			public Builder setHealthData(HealthData data) {
				mRequest.mData.add(data);
				return this;
			}
		}
	}

	public static class DeleteRequest extends Request {
		public static class Builder extends RequestBuilder<Builder, DeleteRequest> {
			public Builder() {
				super(new DeleteRequest());
			}
		}
	}
}
