/*
 * Builds one ZaptWebViewPlatFormView per platform view request, handing each the messenger given
 * at construction, its view id and Dart's decoded creation params.
 */
package tech.galvero.zapt_sdk_flutter;

import android.content.Context;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the "zapt_web_view" platform views; Dart's creation params arrive as a map.
 */
public class ZaptWebViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public ZaptWebViewFactory(BinaryMessenger messenger) {
        // StandardMessageCodec decodes the creation params, so create receives them as a Map, or
        // null when Dart sent none.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        return new ZaptWebViewPlatFormView(context, messenger, viewId, (Map<String, Object>) args);
    }
}
