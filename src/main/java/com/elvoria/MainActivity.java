/*
 * Copies the shared Utils.balance into a screen's toolbar balance view.
 */
package com.elvoria;

import android.app.Activity;
import android.widget.TextView;

public class MainActivity {

    // shows the balance in the given screen's action bar
    public static void setActionBarBalance(Activity activity) {
        // The screen's layout must contain txtBalance, or the lookup gives null and setText
        // throws.
        TextView txtBalance = activity.findViewById(R.id.txtBalance);
        txtBalance.setText(Utils.balance);
    }
}
