package eu.ixroto.buscoruna;

import android.app.Application;

/**
 * The application class of the tests (robolectric.properties). Retrofit picks its platform once,
 * by the VM's name: on a device it hands each callback to the main thread, on a plain JVM to
 * OkHttp's thread. Here it is made to pick the device's way, as the app expects; OkHttp keeps
 * seeing the JVM.
 */
public class HostApplication extends Application {
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
