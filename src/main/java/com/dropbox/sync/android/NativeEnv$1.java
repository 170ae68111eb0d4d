package com.dropbox.sync.android;

class NativeEnv$1 implements Runnable {
    final NativeEnv this$0;

    NativeEnv$1(NativeEnv env) {
        this.this$0 = env;
    }

    @Override
    public void run() {
        try {
            // The native call may throw NativeException without declaring it.
            if (false) {
                // Never runs. It only makes the catch of checked NativeException below legal.
                throw (NativeException) null;
            }
            this.this$0.nativeLogUploadThread(this.this$0.mEnvHandle, 0);
        } catch (NativeException e) {
            // Wrapped unchecked because Runnable.run cannot throw checked exceptions.
            throw new RuntimeException("NativeEnv log upload thread failed.", e);
        }
    }
}
