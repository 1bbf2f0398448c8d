/*
 * A client whose response callbacks do nothing. It only lets code notify listeners of
 * StatusCodes.languageChange through dispatchEmptyResult, which also clears that code's run-list
 * entry.
 */
package bririnor.isentech.com.bririnor.http;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResultHttpClient extends BaseHttpClient {

    private final int resultCode=StatusCodes.languageChange;


    @Override
    protected void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {


    }

    @Override
    protected void onNetworkFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse, boolean showMessage) {
    }

    @Override
    protected void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {

    }

    public void dispatchEmptyResult() {

        // Listeners registered for this code receive a null dataModel.
        dispatchResult(resultCode, null);
    }

    @Override
    protected void onTimeout() {

    }
}
