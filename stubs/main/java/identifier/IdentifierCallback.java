// Part of the stand-in for the phone's OAID service (see IdentifierHelper).
package identifier;

public interface IdentifierCallback {
    void onSuccess(String identifier);

    void onFailure(Exception exception);
}
