/*
 * Shared base activity that gives subclasses a coloured status bar, a tinted back arrow, toasts,
 * snackbars, custom-layout alert dialogs and a reference-counted loading overlay. In onResume it
 * registers itself with BaseHttpClient for version-check and language-change events, and it
 * removes both listeners in onDestroy. onResult turns a version response into an update dialog,
 * but only when the concrete class's simple name is MainActivity or SetActivity. The fields dialog
 * and updateDialog each hold at most one dialog, and onLanguageChanged cancels both. The loading
 * overlay is built once through addContentView and afterwards only shown or hidden, so showLoading
 * and dismissLoading calls are meant to be paired.
 */
package bririnor.isentech.com.bririnor.activity;

import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.isentech.bririnor.routerads.R;
import com.umeng.analytics.MobclickAgent;

import bririnor.isentech.com.bririnor.entry.ResultParams;
import bririnor.isentech.com.bririnor.http.BaseHttpClient;
import bririnor.isentech.com.bririnor.http.StatusCodes;
import bririnor.isentech.com.bririnor.util.CommonUtils;
import bririnor.isentech.com.bririnor.util.Downloader;

public class BaseAdActivity extends AppCompatActivity implements BaseHttpClient.ResultListener {

    /**
     * Simple name of the concrete subclass, not of this base class; it is used as the log tag, as
     * the analytics page name, and in onResult to decide which screens react to version results.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Last toast shown, kept so it can be cancelled and a new message replaces it instead of
     * queueing behind it.
     */
    private Toast toast;
    protected View loadingLayout;
    protected boolean loadingShown;
    /**
     * Number of showLoading calls not yet matched by dismissLoading; the overlay hides only when
     * this falls back to zero.
     */
    protected int loadingCount = 0;
    protected TextView loadingText;
    /**
     * Read only when the overlay is first created in showLoading, so it must be set before the
     * first call; setting it later has no effect on the existing overlay.
     */
    protected boolean overlayClickable;

    protected final boolean locked = false;

    /**
     * Set only by setBackIcon; onCreate skips applyBackground when it is already true.
     */
    private boolean iconSet = false;

    protected AlertDialog dialog;
    protected AlertDialog updateDialog;
    private static UsageStatsManager usageStats = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar setup runs right after super.onCreate, before the background colour is
        // applied.
        setupStatusBar();
        // setBackIcon normally first runs from onResume, which comes after onCreate, so on a fresh
        // activity the background is applied here.
        if (!iconSet) {
            applyBackground();
        }
    }

    /**
     * On KitKat and later, clears the translucent bar flags and asks for layout behind the system
     * bars. On Lollipop and later it then paints the status bar with the theme's colorPrimary; on
     * KitKat alone it re-adds translucent status. Any exception is printed and swallowed, so a
     * theme problem does not stop onCreate.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Window window = getWindow();
                //> 取消状态栏透明
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                //> 设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Calculate the color for status bar.
                    TypedValue colorPrimary = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.colorPrimary, colorPrimary, true);
                    int[] attribute = new int[]{android.R.attr.colorPrimary};
                    TypedArray array = obtainStyledAttributes(colorPrimary.resourceId, attribute);
                    // The second argument is the fallback, so a missing colour gives 0, which is a
                    // fully transparent status bar.
                    int themePassedInPrimaryColor = array.getColor(0, 0);
                    // The TypedArray is recycled only after its colour has been read, which is the
                    // order the API requires.
                    array.recycle();
                    window.setStatusBarColor(themePassedInPrimaryColor);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tints the stock AppCompat back arrow; onResume calls this with white on every resume.
     */
    protected void setBackIconColor(int colorRes) {
        setBackIcon(colorRes, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    protected void setBackIcon(int colorRes, int backIconRes) {
        Drawable backIcon = ContextCompat.getDrawable(this, backIconRes);
        // SRC_ATOP keeps the arrow's alpha shape and replaces only its colour.
        backIcon.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.SRC_ATOP);
        // getSupportActionBar() can return null, so this needs an action bar, or a toolbar set as
        // one, or the call throws a NullPointerException.
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        iconSet = true;
    }

    protected void applyBackground() {
        getWindow().getDecorView().getRootView().setBackgroundColor(getResources().getColor(R.color.backGColor));
    }

    /**
     * Cancelling the previous toast first makes rapid calls show only the newest message.
     */
    protected void showToast(String info) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
        toast.show();
    }

    protected void showToastRes(int infoRes) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, infoRes, Toast.LENGTH_LONG);
        toast.show();
    }

    protected void showSnackbar(String info) {
        Log.v(tag, "toast: " + info);
        // A null action listener leaves the "Action" button hidden, so the snackbar shows only the
        // text.
        Snackbar.make(getWindow().getDecorView(), info, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    protected void showSnackbarRes(int infoRes) {
        showSnackbar(getString(infoRes));
    }

    /**
     * Replaces any dialog held in dialog. A title or cancel id of 0 or less becomes null, which
     * makes createAlertDialog hide that view. The OK id is always resolved, so it must be a real
     * string id. dialog ends up null if showing the new dialog fails.
     */
    protected void showAlertDialog(int titleRes, CharSequence content, int okStrRes, int cancelStrRes, ConfirmListener confirmListener) {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        String title = titleRes <= 0 ? null : getString(titleRes);
        String ok = getString(okStrRes);
        String cancel = cancelStrRes <= 0 ? null : getString(cancelStrRes);

        dialog = createAlertDialog(title, content, ok, cancel, confirmListener);
    }

    /**
     * Builds and shows a dialog from the alert_dialog layout. The title and cancel button are
     * hidden when empty, while content is hidden only when null, so an empty string still shows an
     * empty message view. Each button dismisses the dialog first and then calls the listener, if
     * one was given.
     */
    protected AlertDialog createAlertDialog(final String title, CharSequence content, final String okStr, final String cancelStr, final ConfirmListener confirmListener) {
        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);

        TextView tvTitle = dialogView.findViewById(R.id.title);
        TextView tvContent = dialogView.findViewById(R.id.msg);
        TextView ok = dialogView.findViewById(R.id.yes);
        TextView cancel = dialogView.findViewById(R.id.no);

        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (content == null) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setText(content);
        }

        ok.setText(okStr);

        if (TextUtils.isEmpty(cancelStr)) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(cancelStr);
        }

        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        // The dialog is shown before the listeners and width are set; if show() throws, the error
        // is printed and null is returned, so callers must allow a null result.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        // The width is 85% of the screen width, for example 0.85 × 1080 px = 918 px; the height
        // wraps the content.
        int _width = (int)(0.85 * maxWidth);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = _width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    protected void hideSoftKeyboard() {
        // toggleSoftInput flips the keyboard's current state, so the result depends on whether it
        // is open: an open keyboard is hidden, and a call while it is closed may open it.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns a builder with one foreground-colour span from start up to start + length; that end
     * must not exceed the text length, or setSpan throws IndexOutOfBoundsException.
     */
    protected SpannableStringBuilder colorText(String title, int start, int length, int color) {
        SpannableStringBuilder style = new SpannableStringBuilder(title);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

        // For example, "Hello" with start 2 and length 2 colours "ll".
        style.setSpan(foregroundColorSpan, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    public View createLoadingView() {
        return LayoutInflater.from(this).inflate(R.layout.myprogress, null);
    }

    protected void showLoadingRes(int resId) {
        showLoading(getString(resId));
    }

    /**
     * Does nothing before the first showLoading, because loadingText is still null then; empty
     * text hides the label instead of showing a blank line.
     */
    public void setLoadingText(String text) {
        if (loadingText != null) {
            if (TextUtils.isEmpty(text)) {
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(text);
            }
        }
    }

    /**
     * Every call increments loadingCount, even when the overlay is already visible and only its
     * text changes. The first call inflates myprogress, wraps it in a FrameLayout added over the
     * content and sets loadingAdded. Calls made after a dismiss just make that same layout visible
     * again.
     */
    protected void showLoading(String text) {
        loadingCount++;

        if (loadingShown) {
            setLoadingText(text);
            return;
        }
        if (loadingAdded) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingShown = true;
            setLoadingText(text);
        } else {
            View view = createLoadingView();

            // loadingText is captured here once, and setLoadingText relies on it from then on.
            loadingText = view.findViewById(R.id.tv);
            setLoadingText(text);

            FrameLayout l = createLoadingLayout();

            if (overlayClickable) {
                l.setClickable(true);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.gravity = Gravity.CENTER;
            l.addView(view, lp);
            loadingLayout = l;
            loadingShown = true;

            // Setting this last ensures the overlay is never added to the content view a second
            // time.
            loadingAdded = true;
        }
    }

    /**
     * The overlay is a wrap-content FrameLayout centred through addContentView, so it sits above
     * the activity's content and covers only its own size.
     */
    protected FrameLayout createLoadingLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER;
        FrameLayout l = new FrameLayout(this);
        addContentView(l, lp);
        return l;
    }

    /**
     * With ignoreCount true, the overlay hides at once and the counter resets. Otherwise the
     * counter is decremented and the overlay hides only at zero; for example, two showLoading
     * calls and one dismissLoading(false) leave the count at 1 with the overlay still visible. The
     * decrement happens only while the overlay is shown, so extra dismissals cannot drive the
     * count below zero.
     */
    protected void dismissLoading(boolean ignoreCount) {
        if (loadingLayout == null) {
            // No overlay has been created yet, so there is nothing to hide; the counter is simply
            // cleared.
            loadingCount = 0;
            return;
        }

        //取消多次标志
        if (ignoreCount) {
            loadingCount = 0;
            loadingLayout.setVisibility(View.GONE);
            loadingShown = false;
        } else {
            if (loadingShown) {
                loadingCount--;
                if (loadingCount <= 0) {
                    loadingCount = 0;
                    loadingLayout.setVisibility(View.GONE);
                    loadingShown = false;
                }
            }
        }
    }

    /**
     * Becomes true once the overlay is in the content view; from then on the overlay is only
     * reused.
     */
    private boolean loadingAdded;

    /**
     * Dialog builder used for the update dialog. It shows first and then sets the inflated view as
     * content. Its width is 85% of the screen, capped at 300 dp: if 300 dp were 900 px on a 1080
     * px screen, the width would be min(918, 900) = 900. The cancel text is drawn in grey.
     */
    private AlertDialog createConfirmDialog(final String title, String msg, final String okStr, final String cancelStr, final ConfirmListener confirmListener) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        View view = inflater.inflate(R.layout.alert_dialog, null, false);
        TextView tvTitle = view.findViewById(R.id.title);
        TextView tvMsg = view.findViewById(R.id.msg);
        TextView ok = view.findViewById(R.id.yes);
        TextView cancel = view.findViewById(R.id.no);

        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (msg != "" && msg != null) {
            tvMsg.setText(msg);
        } else {
            tvMsg.setVisibility(View.GONE);
        }

        ok.setText(okStr);

        if (cancelStr != "" && cancelStr != null) {
            cancel.setText(cancelStr);
            cancel.setTextColor(getResources().getColor(R.color.text_gray_h3));
        } else {
            cancel.setVisibility(View.GONE);
        }

        alertDialog.show();
        alertDialog.setContentView(view);

        int maxDialogWidth = CommonUtils.dpToPx(this, 300);
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int width = (int) (0.85 * maxWidth);
        int dialogWidth = width <= maxDialogWidth ? width : maxDialogWidth;

        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(params);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check guards against dismissing a dialog that is no longer
                // visible.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });

        return alertDialog;
    }

    /**
     * A downloaded update uses updatedSuc_tip; otherwise force chooses between
     * soft_update_info_force and update_tip. Non-empty info is appended. isDownloaded is a Boolean
     * that gets unboxed, so null throws.
     */
    public static String buildUpdateMessage(Context context, boolean force, Boolean isDownloaded, String info) {
        String message = isDownloaded ? context.getString(R.string.updatedSuc_tip) + (TextUtils.isEmpty(info) ? "" : info)
                :
                context.getString(force ? R.string.soft_update_info_force : R.string.update_tip) +
                        (TextUtils.isEmpty(info) ? "" : info);
        return message;
    }


    @Override
    public void onResult(int eventCode, ResultParams result) {
        try {
            if (eventCode == StatusCodes.requestVersion) {
                if (tag.equalsIgnoreCase("MainActivity") || tag.equalsIgnoreCase("SetActivity")) {
                    if (result.isValid()) {
                        int valid = (Integer) result.getValue(0);
                        if (valid == 1 || valid == 250) {
                            int isForce = (Integer) result.getValue(2);
                            String downloadUrl = (String) result.getValue(3);
                            String info = (String) result.getValue(4);
                            if (isForce == 0) {
                                showUpdateDialog(downloadUrl, info, false);
                            } else if (isForce == 1) {
                                showUpdateDialog(downloadUrl, info, true);
                            }
                        }
                    }
                }
            } else if (eventCode == StatusCodes.languageChange) {
                Log.w(tag, "EVENT_LANGUAGE_CHANGE");
                onLanguageChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both dialogs are cancelled and cleared so the next showUpdateDialog builds a new one, rather
     * than showing again a dialog built with the old strings.
     */
    protected void onLanguageChanged() {
        if (updateDialog != null) {
            updateDialog.cancel();
            updateDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        Log.d(tag, "languageChange");
    }

    /**
     * Returns early when the URL is empty or Downloader already reports a dialog for it. An
     * existing updateDialog is simply shown again, which ignores the new URL and info. When force
     * is set, the cancel button reads existApp, back and outside touches cannot close the dialog,
     * and cancelling calls System.exit(0).
     */
    protected void showUpdateDialog(String downloadUrl, String info, boolean force) {
        if (TextUtils.isEmpty(downloadUrl) || Downloader.getInstance().isDialogShowing(downloadUrl)) {
            return;
        }

        if (updateDialog != null) {
            updateDialog.show();
            return;
        }

        String message = buildUpdateMessage(this, force, false, info);
        String okStr = force ? getString(R.string.soft_update_now) : getString(R.string.soft_update_now);
        String cancelStr = force ? getString(R.string.existApp) : getString(R.string.soft_update_later);
        updateDialog = createConfirmDialog(getString(R.string.soft_update_title), message, okStr, cancelStr, new ConfirmListener() {
            @Override
            public void onConfirm() {
                // createConfirmDialog has already dismissed the dialog before this runs, so only
                // the download starts here.
                downloadUpdate(downloadUrl, force);

            }

            @Override
            public void onCancel() {
                updateDialog.dismiss();
                if (force) {
                    System.exit(0);
                }
            }
        });

        // Cancelable and canceled-on-touch-outside are both the inverse of force, so a forced
        // update can be left only through the buttons.
        updateDialog.setCancelable(!force);
        updateDialog.setCanceledOnTouchOutside(!force);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void downloadUpdate(String downloadUrl, boolean force) {
        Downloader.getInstance().download(downloadUrl, this, force, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page start, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(tag);
        MobclickAgent.onResume(this);
        // This also sets iconSet through setBackIcon.
        setBackIconColor(R.color.white);
        // Listeners are added on every resume and removed only in onDestroy, so the activity still
        // receives events while it is paused.
        BaseHttpClient.addListener(StatusCodes.requestVersion, this);
        BaseHttpClient.addListener(StatusCodes.languageChange, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(tag);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseHttpClient.removeListener(StatusCodes.requestVersion, this);
        BaseHttpClient.removeListener(StatusCodes.languageChange, this);
    }

    protected void copyToClipboard(String label, String content) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The label is the clip's description; the content is stored as plain text.
        ClipData clipData = ClipData.newPlainText(label, content);
        cm.setPrimaryClip(clipData);
    }
}
