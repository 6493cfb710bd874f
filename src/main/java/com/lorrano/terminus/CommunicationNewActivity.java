/*
 * Collects a new communication's address, port, protocol, username and password, checks them,
 * stores the communication in Database and opens CommunicationActivity for it. onCreate only wires
 * the views, the toolbar and the confirm button; the checks and the save all run in onConfirm,
 * which stops at the first failing check with an error dialog. After a save the form finishes, so
 * going back from the new communication's screen skips it.
 */
package com.lorrano.terminus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrano.terminus.Classes.Communication;
import com.lorrano.terminus.Classes.CommunicationManager;
import com.lorrano.terminus.Classes.Database;
import com.lorrano.terminus.Classes.DialogManager;
import com.lorrano.terminus.Classes.MenuManager;
import com.lorrano.terminus.Classes.ThemeManager;

import java.util.TreeMap;

/**
 * Creates a communication from an address, a port, a protocol and optional credentials, then
 * opens it.
 */
public class CommunicationNewActivity extends AppCompatActivity {

    private EditText editTextAddress;
    private EditText editTextPort;
    private Spinner spinnerProtocol;
    private EditText editTextUsername;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.onCreateTheme(this, R.layout.activity_communication_new, getWindow());
        Database.actualizeContext(this);

        editTextAddress = findViewById(R.id.edit_text_address);
        editTextPort = findViewById(R.id.edit_text_port);
        spinnerProtocol = findViewById(R.id.spinner_protocol);
        editTextUsername = findViewById(R.id.edit_text_username);
        editTextPassword = findViewById(R.id.edit_text_password);
        Button buttonConfirm = findViewById(R.id.button_confirm);

        MenuManager.onCreateToolbar(this, getResources().getString(R.string.new_communication_activity_title));
        MenuManager.enableBackButton(this);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirm();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onConfirm() {
        // Address and port are trimmed, and so is the username below, but the password is not, so
        // any spaces in it are kept.
        String address = editTextAddress.getText().toString().trim();
        String portText = editTextPort.getText().toString().trim();

        if (address.isEmpty()) {
            // Each failing check shows its own message and leaves the form as typed.
            DialogManager.throwUserError(this, getResources().getString(R.string.new_communication_activity_error_address));
            return;
        }
        if (portText.isEmpty()) {
            DialogManager.throwUserError(this, getResources().getString(R.string.new_communication_activity_error_port));
            return;
        }
        int port;
        try {
            // Only text that parseInt rejects fails here, such as "22a" or a number past the int
            // range.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            DialogManager.throwUserError(this, getResources().getString(R.string.new_communication_activity_error_port_number));
            return;
        }
        // Duplicates are looked up by "address:port", such as "host.test:23", whatever protocol is
        // chosen.
        if (Database.isDefaultCommunicationDuplicate(address + ":" + port)) {
            DialogManager.throwUserError(this, getResources().getString(R.string.new_communication_activity_error_duplicate));
            return;
        }

        // An empty password is stored as none, so an ssh connect asks for it.
        String password = editTextPassword.getText().toString();
        // Starts with no exchanges, a random color and not connected; the protocol is the
        // spinner's text as shown.
        Communication communication = new Communication(Database.obj.communicationUniqId(), address, port,
                spinnerProtocol.getSelectedItem().toString(), editTextUsername.getText().toString().trim(),
                password.isEmpty() ? null : password, new TreeMap<>(), CommunicationManager.getRandomColorId(), false);
        // Stored before the next screen starts, since that screen gets only the id.
        Database.insertCommunication(communication);

        Intent intent = new Intent(this, CommunicationActivity.class);
        intent.putExtra(Communication.intent, communication.getId());
        startActivity(intent);
        // Finishing removes the form from the back stack.
        finish();
    }
}
