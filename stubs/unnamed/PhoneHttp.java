/*
 * Stand-in for the phone's HTTP connection, loaded into MicroEmulator with "--impl unnamed.PhoneHttp".
 * MIDP keeps a stream opened from a connection readable after the connection's close(), and the
 * midlet game's GameUtils.fetchHighScore relies on it; MicroEmulator's own http connection drops the
 * response on close(). This one is MicroEmulator's, with the response read into memory when its
 * input stream is opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class PhoneHttp extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new org.microemu.cldc.http.Connection() {
            public InputStream openInputStream() throws IOException {
                InputStream in = super.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0;) {
                    body.write(b, 0, n);
                }
                in.close();
                return new ByteArrayInputStream(body.toByteArray());
            }
        }.openConnection(name, mode, timeouts);
    }
}
