// Stand-in for TedPermission (tedpermission-normal): checks runtime permissions and reports the result, no UI.
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private PermissionListener listener;
        private String[] permissions = new String[0];

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        /** Nothing is shown by this stand-in, so the message is not kept. */
        public Builder setDeniedMessage(CharSequence message) {
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Checks each permission against the application context and answers on the main looper:
         * granted when all are held, otherwise denied with the ones that are not.
         */
        public void check() {
            Context context = TedPermissionProvider.getContext();
            List<String> denied = new ArrayList<>();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
            }
            final PermissionListener l = listener;
            if (l == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (denied.isEmpty()) l.onPermissionGranted();
                else l.onPermissionDenied(denied);
            });
        }
    }
}
