package mv.com.stelco.adha;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.novoda.merlin.d;
import com.novoda.merlin.n;
import com.novoda.merlin.Merlin;
import com.novoda.merlin.MerlinBuilder;
import com.novoda.merlin.MerlinsBeard;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base activity that forwards connect and disconnect events to every registered
 * ConnectivityListener, in the order they were added.
 */
public class ConnectivityActivity extends AppCompatActivity implements d, n {

    public interface ConnectivityListener {
        void onDisconnected();

        void onConnected();
    }

    Merlin connectivityMonitor;
    MerlinsBeard merlin;

    /**
     * A listener added twice is notified twice. removeListener drops one occurrence.
     */
    ArrayList<ConnectivityListener> listeners = new ArrayList<>();

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public boolean isDisconnected() {
        return !merlin.b();
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void h() {
        // An explicit iterator lets a listener that throws NullPointerException be removed
        // mid-loop without a ConcurrentModificationException. Other exceptions propagate.
        final Iterator<ConnectivityListener> it = listeners.iterator();
        while (it.hasNext()) {
            final ConnectivityListener listenerListener = it.next();
            try {
                listenerListener.onConnected();
            } catch (final NullPointerException e) {
                it.remove();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        merlin = new MerlinsBeard.Builder().build(this);
        MerlinBuilder merlinBuilder = new Merlin.Builder();
        merlinBuilder.b();
        merlinBuilder.c();

        connectivityMonitor = merlinBuilder.build(this);
        connectivityMonitor.b(this);
        connectivityMonitor.c(this);
    }

    @Override
    protected void onPause() {
        connectivityMonitor.d();      // stop listening for connectivity changes
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        connectivityMonitor.a();       // start listening for connectivity changes
        connectivityMonitor.b(this);
        connectivityMonitor.c(this);
        // Changes aren't observed while paused, so a disconnected state is pushed to listeners
        // right after resuming.
        if (!merlin.b()) {
            s();
        }
    }

    @Override
    public void s() {
        final Iterator<ConnectivityListener> it = listeners.iterator();
        while (it.hasNext()) {
            final ConnectivityListener listenerListener = it.next();
            try {
                listenerListener.onDisconnected();
            } catch (final NullPointerException e) {
                it.remove();
            }
        }
    }
}
