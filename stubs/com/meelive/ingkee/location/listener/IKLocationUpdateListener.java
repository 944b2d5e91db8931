// Stand-in for the Inke location SDK's IKLocationUpdateListener (not served): the answer to a location request.
package com.meelive.ingkee.location.listener;

import com.meelive.ingkee.location.model.IKLocation;

public interface IKLocationUpdateListener {
    void onLocationUpdateSuccess(IKLocation location);

    void onLocationUpdateFailed(int error, String message);
}
