/*
 * Stand-in for android.support.v4.content.FileProvider (Android Support Library, not served by Maven Central).
 * A ContentProvider that shares files under the roots named in its meta-data android.support.FILE_PROVIDER_PATHS
 * (files-path, external-files-path): getUriForFile gives content://<authority>/<root name>/<relative path>,
 * and openFile/query serve that file.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path = canonical(file).getPath();
		for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
			String base = root.getValue().getPath();
			if (path.startsWith(base + "/")) {
				return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
						.appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/")).build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	private static Map<String, File> roots(Context context, String authority) {
		PackageManager pm = context.getPackageManager();
		XmlResourceParser xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		Map<String, File> roots = new LinkedHashMap<String, File>();
		try {
			for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
				if (type != XmlPullParser.START_TAG) continue;
				File base = null;
				if ("files-path".equals(xml.getName())) base = context.getFilesDir();
				else if ("external-files-path".equals(xml.getName())) base = context.getExternalFilesDir(null);
				if (base != null)
					roots.put(xml.getAttributeValue(null, "name"), canonical(new File(base, xml.getAttributeValue(null, "path"))));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
		} finally {
			xml.close();
		}
		return roots;
	}

	private static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
		}
	}

	private File getFile(Uri uri) {
		List<String> segments = uri.getPathSegments();
		File root = roots(getContext(), uri.getAuthority()).get(segments.get(0));
		if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
		return new File(root, TextUtils.join("/", segments.subList(1, segments.size())));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = getFile(uri).getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getFile(uri).delete() ? 1 : 0;
	}
}
