/*
 * Static helpers that call the backend using the path-to-value map from
 * ConfigParser.getMappingValues. getClientToken exchanges client credentials for an access token,
 * and uploadMapping and uploadSymbol send a file with that token, differing only in the type code.
 */
package com.huawei.agconnect.agcp;

import com.huawei.agconnect.https.Backend;
import com.huawei.agconnect.https.ClientTokenRequest;
import com.huawei.agconnect.https.ClientTokenResponse;
import com.huawei.agconnect.https.UploadRequest;
import com.huawei.agconnect.https.UploadResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UploadBackend {
    public static String getClientToken(Map<String, String> jsonValues) {
        ClientTokenRequest clientTokenRequest = new ClientTokenRequest();
        clientTokenRequest.setApp_id(jsonValues.get("/client/app_id"));
        clientTokenRequest.setClient_id(jsonValues.get("/client/client_id"));
        clientTokenRequest.setClient_secret(jsonValues.get("/client/client_secret"));
        List<String> hosts = new ArrayList<String>();
        // The primary gateway url is always added, even when it is absent from the map; the backup
        // url is added after it only when non-empty.
        hosts.add(jsonValues.get("/agcgw/url"));
        String backHost = jsonValues.get("/agcgw/backurl");
        if (backHost != null && !"".equals(backHost)) {
            hosts.add(backHost);
        }
        clientTokenRequest.setHosts(hosts);
        ClientTokenResponse clientTokenResponse = Backend.postJson(clientTokenRequest, ClientTokenResponse.class);
        // A null response yields a null token; if that token is passed on to upload, it is
        // concatenated as the text "Bearer null".
        if (clientTokenResponse != null) {
            return clientTokenResponse.getAccess_token();
        }
        return null;
    }

    public static UploadResponse uploadMapping(Map<String, String> map, String appVer, String token, File file) {
        // Type code 1 marks mapping uploads; uploadSymbol sends 0.
        return upload(1, map, appVer, token, file);
    }

    public static UploadResponse uploadSymbol(Map<String, String> map, String appVer, String token, File file) {
        return upload(0, map, appVer, token, file);
    }

    private static UploadResponse upload(int type, Map<String, String> map, String appVer, String token, File file) {
        UploadRequest uploadRequest = new UploadRequest();
        String hostsVal = map.get("/service/analytics/collector_url");
        // The collector url value may list several hosts separated by commas, so "a,b" becomes [a,
        // b]; the map must hold this path, because split runs on the value directly and a missing
        // entry throws NullPointerException.
        String[] hosts = hostsVal.split(",");
        uploadRequest.setType(type);
        uploadRequest.setHosts(Arrays.asList(hosts));
        uploadRequest.setVersion(appVer);
        uploadRequest.setToken("Bearer " + token);
        uploadRequest.setAppid(map.get("/client/app_id"));
        uploadRequest.setClientid(map.get("/client/client_id"));
        uploadRequest.setFile(file);
        return Backend.postFile(uploadRequest, UploadResponse.class);
    }
}
