// Stand-in for the network SDK's request model (not served).
package com.wellara.core.network.model;

import com.wellara.core.network.IKNetworkManager;

public class BaseRequest {
    public String reqUrl;
    public IKNetworkManager.REQ_TYPE reqType;
}
