/*
 * route holds the last audio route a connection asked Telecom for through onAudioRouteChanged; -1
 * means no request has arrived since attachTo registered it, and tests reset it to -1.
 */
package android.telecom;

/**
 * Telecom's side of a connection in the tests: Telecom listens to the audio routes that a
 * connection requests, and this records the last one.
 */
public class RouteRecorder extends Connection.Listener {
    public int route = -1;

    public static RouteRecorder attachTo(Connection connection) {
        RouteRecorder recorder = new RouteRecorder();
        connection.addConnectionListener(recorder);
        return recorder;
    }

    @Override
    public void onAudioRouteChanged(Connection connection, int audioRoute, String bluetoothAddress) {
        route = audioRoute;
    }
}
