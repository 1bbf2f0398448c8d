/*
 * Callback handed to showAlertDialog, as SetActivity.showCallConfirm does; onConfirm and onCancel
 * hold the reaction to each button.
 */
package bririnor.isentech.com.bririnor.activity;

public interface ConfirmListener {
    void onConfirm();
    void onCancel();
}
