package helpers;

import Models.SoftErrors;

import org.json.JSONObject;

/**
 * Receives RestHelper's replies: the caller's tag with the reply, or a tag with the error.
 */
public interface IRestHelper {

    void eventSuccess(String tag, JSONObject result);

    void eventFailure(String tag, SoftErrors error);
}
