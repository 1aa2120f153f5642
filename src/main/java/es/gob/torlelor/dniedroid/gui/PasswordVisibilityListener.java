package es.gob.torlelor.dniedroid.gui;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import es.dniedroidfnmt.R;

/**
 * Clase que establece quÃ© contenido mostrar en el checkbox en funciÃ³n de si se activa
 */
final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    final EditText input;
    final CheckBox passwordCheckbox;

    /**
     * Inicializa el objecto listener. Esta clase es intercio y debe
     * crearse normalmente desde <code>PasswordUI</code> o, en cualquier
     * caso por alguna clase del mismo paquete.
     */
    PasswordVisibilityListener(final EditText input, final CheckBox passwordCheckbox) {
        this.input = input;
        this.passwordCheckbox = passwordCheckbox;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // When checked, the PIN is shown as plain text. When unchecked, it goes back to masked
        // characters. The checkbox label always names the opposite action.
        if (isChecked) {
            this.input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.passwordCheckbox.setText(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_hide));
        } else {
            this.input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.passwordCheckbox.setText(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_show));
        }

    }
}
