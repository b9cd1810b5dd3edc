package tech.galvero.sdk.location;

import android.content.Context;

/**
 * Holds the SDK's shared parts: options, logger, user info and HTTP service. Wires the static
 * logger and options of ZaptUserInfo and HTTPService before their instances are made.
 */
public class ZaptSDKContext {
    private static ZaptSDKContext INSTANCE;

    private final ZaptSDKOptions options;
    private final LogManager logManager;
    private final ZaptUserInfo userInfo;
    private final HTTPService httpService;

    protected ZaptSDKContext(Context context) {
        this.options = ZaptSDKOptions.getInstance();
        this.logManager = new LogManager(this.options);
        ZaptUserInfo.setLogManager(this.logManager);
        this.userInfo = ZaptUserInfo.getInstance(context);
        HTTPService.setOptions(this.options);
        HTTPService.setLogManager(this.logManager);
        this.httpService = HTTPService.getInstance(context);
    }

    public static ZaptSDKContext getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKContext(context);
        }
        return INSTANCE;
    }

    public ZaptSDKOptions getOptions() {
        return options;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ZaptUserInfo getUserInfo() {
        return userInfo;
    }

    public HTTPService getHttpService() {
        return httpService;
    }
}
