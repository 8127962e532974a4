// Stand-in for the NeroLand core library's LinkActionResult (za.co.weldedor.nerolandcore.link): an action's answer,
// either a JSON body or an error kind with a reason. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.Optional;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public final class LinkActionResult {

    /** Why an action was refused. */
    public enum Error {
        NOT_OWNER, VALIDATION, INTERNAL, PLAYER_OFFLINE_REQUIRED
    }

    @Nullable
    private final JsonObject body;
    @Nullable
    private final Error error;
    private final String reason;

    private LinkActionResult(@Nullable JsonObject body, @Nullable Error error, String reason) {
        this.body = body;
        this.error = error;
        this.reason = reason;
    }

    public static LinkActionResult ok(JsonObject body) {
        return new LinkActionResult(body == null ? new JsonObject() : body.deepCopy(), null, "");
    }

    public static LinkActionResult error(Error error, String reason) {
        return new LinkActionResult(null, error, reason == null ? "" : reason);
    }

    public boolean isOk() {
        return error == null;
    }

    /** The answer body of a successful action. */
    public Optional<JsonObject> body() {
        return Optional.ofNullable(body);
    }

    public Optional<Error> error() {
        return Optional.ofNullable(error);
    }

    /** The refusal reason; empty for a success. */
    public String reason() {
        return reason;
    }

    @Override
    public String toString() {
        return error == null ? "ok " + body : "error " + error + " " + reason;
    }
}
