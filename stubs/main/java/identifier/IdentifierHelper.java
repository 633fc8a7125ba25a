// Stand-in for the phone's OAID service, which no registry here serves: it answers from the
// device's state (Settings.Secure "oaid") and fails when the device has none.
package identifier;

import android.content.Context;
import android.provider.Settings;

public class IdentifierHelper {

    public static void getIdentifier(Context context, IdentifierCallback callback) {
        String oaid = Settings.Secure.getString(context.getContentResolver(), "oaid");
        if (oaid == null) {
            callback.onFailure(new IllegalStateException("the device gives no OAID"));
        } else {
            callback.onSuccess(oaid);
        }
    }
}
