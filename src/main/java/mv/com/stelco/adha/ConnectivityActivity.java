/*
 * Base activity that watches network state through the Merlin library and forwards each connect or
 * disconnect to its registered listeners. Merlin is built and registered in onCreate, unbound in
 * onPause and bound again in onResume. On resume it also reports a disconnect at once if the
 * device is offline.
 */
package mv.com.stelco.adha;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.novoda.merlin.Connectable;
import com.novoda.merlin.Disconnectable;
import com.novoda.merlin.Merlin;
import com.novoda.merlin.MerlinBuilder;
import com.novoda.merlin.MerlinsBeard;

import java.util.ArrayList;
import java.util.Iterator;

public class ConnectivityActivity extends AppCompatActivity implements Connectable, Disconnectable {

    public interface ConnectivityListener {
        void onDisconnected();

        void onConnected();
    }

    Merlin connectivityMonitor;
    /**
     * Merlin pushes change events, while MerlinsBeard answers the current state on demand;
     * isDisconnected and onResume use the latter.
     */
    MerlinsBeard merlinsBeard;

    /**
     * This is a plain list, so a listener added twice gets each event twice until it is removed
     * twice.
     */
    ArrayList<ConnectivityListener> listeners = new ArrayList<>();

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public boolean isDisconnected() {
        return !merlinsBeard.isConnected();
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnect() {
        // A listener that throws NullPointerException is dropped through the iterator, which
        // avoids a ConcurrentModificationException while looping.
        final Iterator<ConnectivityListener> it = listeners.iterator();
        while (it.hasNext()) {
            final ConnectivityListener listener = it.next();
            try {
                listener.onConnected();
            } catch (final NullPointerException e) {
                it.remove();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        merlinsBeard = new MerlinsBeard.Builder().build(this);
        MerlinBuilder merlinBuilder = new Merlin.Builder();
        merlinBuilder.withConnectableCallbacks();
        merlinBuilder.withDisconnectableCallbacks();

        connectivityMonitor = merlinBuilder.build(this);
        connectivityMonitor.registerConnectable(this);
        connectivityMonitor.registerDisconnectable(this);
    }

    @Override
    protected void onPause() {
        connectivityMonitor.unbind();      // stop listening for connectivity changes
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        connectivityMonitor.bind();       // start listening for connectivity changes
        connectivityMonitor.registerConnectable(this);
        connectivityMonitor.registerDisconnectable(this);
        // Reports the offline state on return, so listeners learn it without waiting for a change
        // event.
        if (!merlinsBeard.isConnected()) {
            onDisconnect();
        }
    }

    @Override
    public void onDisconnect() {
        final Iterator<ConnectivityListener> it = listeners.iterator();
        while (it.hasNext()) {
            final ConnectivityListener listener = it.next();
            try {
                listener.onDisconnected();
            } catch (final NullPointerException e) {
                it.remove();
            }
        }
    }
}
