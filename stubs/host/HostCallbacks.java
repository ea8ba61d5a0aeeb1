// Stand-in for androidx's fragment host callbacks: the role a host bridge such as
// app.compat.ResultBridge takes on. The bridge declares the callbacks it answers itself.
package host;

public interface HostCallbacks {
}
