package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;

/**
 * 自動同期結果のダイアログ版。DownloadResultActivity が代わりに結果を表示し、フィールドの型としてだけ残る。
 */
public class DownloadResultDialog extends BaseDialog {
}
