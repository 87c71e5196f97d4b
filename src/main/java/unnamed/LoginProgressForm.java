/*
 * Logs the user in to the live server in the background while showing progress. The constructor
 * builds the screen and starts a thread that executes run. That method sends the credentials over
 * HTTP or TCP, depending on the send mode, then schedules a LoginPollTask on the shared timer once
 * a second. Cancel stops that timer and shows an alert over the return screen. Static accessors
 * give package code read access to the request state, timeout, settings, callback and return
 * screen.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class LoginProgressForm
  extends Form
  implements Runnable, CommandListener
{
  private Displayable returnScreen;
  private LoginCallback callback;
  private TcpRequest tcpRequest = null;
  private HttpGetTask httpRequest = null;
  private Command cancelCommand;
  private Timer pollTimer;
  private int pollTicks;
  private int timeout;
  private Thread loginThread = null;
  private Settings gpsSettings;
  
  public LoginProgressForm(Displayable returnScreen, LoginCallback callback)
  {
    super("Login");
    this.returnScreen = returnScreen;
    this.callback = callback;
    gpsSettings = GpsTrackLive.getSettings();
    timeout = gpsSettings.loginTimeout;
    append(new StringItem(null, "Contacting Server...\n"));
    // Indefinite gauges need MIDP 2, so older devices get only the text.
    if (GpsTrackLive.supportsMidp2()) {
      append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
    }
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
    GpsTrackLive.log((byte)4, "Login to Live Server");
    pollTimer = new Timer(); // before the thread, so that Cancel can always stop it
    loginThread = new Thread(this);
    loginThread.start();
  }
  
  public final void run()
  {
    // Send mode 2 sends an HTTP GET to client.php on the website; any other value sends one
    // @@-prefixed, #-terminated message over TCP to the server address. Only the chosen request
    // field is left non-null, which the accessors rely on.
    if (gpsSettings.sendMode == 2)
    {
      tcpRequest = null;
      httpRequest = new HttpGetTask();
      // The user name and password are URL-encoded so that characters such as & cannot break the
      // query.
      httpRequest.request(new StringBuffer("http://").append(gpsSettings.getWebsite()).append("/client.php?").append("op=login&direct=1&").append("user=").append(InputValidator.urlEncode(gpsSettings.getUserName())).append("&pass=").append(InputValidator.urlEncode(gpsSettings.getUserPassword())).toString());
    }
    else
    {
      httpRequest = null;
      tcpRequest = new TcpRequest();
      // The alternate-server flag is cleared before the server address is read, so TCP login uses
      // the main server.
      gpsSettings.setAlternateServer(false);
      tcpRequest.send(gpsSettings.getServerAddress(), new StringBuffer("@@op=login&user=").append(InputValidator.urlEncode(gpsSettings.getUserName())).append("&pass=").append(InputValidator.urlEncode(gpsSettings.getUserPassword())).append("#").toString());
    }
    // The tick count restarts at zero just before polling begins; the first poll runs after 100
    // ms, then every 1000 ms.
    pollTicks = 0;
    try {
      pollTimer.schedule(new LoginPollTask(this), 100L, 1000L);
    } catch (IllegalStateException e) {
      // Cancel came first: nothing is polled
    }
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == cancelCommand)
    {
      pollTimer.cancel();
      GpsTrackLive.showAlert("Action Canceled", 3, returnScreen);
    }
  }
  
  static int getPollTicks(LoginProgressForm form)
  {
    return form.pollTicks;
  }
  
  static void setPollTicks(LoginProgressForm form, int ticks)
  {
    form.pollTicks = ticks;
  }
  
  /**
   * With no request object this reports true, and the code and result accessors below then return
   * 0 and an empty string.
   */
  static boolean isRequestDone(LoginProgressForm form)
  {
    if (form.httpRequest != null) {
      return form.httpRequest.isFinished();
    }
    if (form.tcpRequest != null) {
      return form.tcpRequest.isFinished();
    }
    return true;
  }
  
  static int getTimeout(LoginProgressForm form)
  {
    return form.timeout;
  }
  
  static Timer getPollTimer(LoginProgressForm form)
  {
    return form.pollTimer;
  }
  
  static int getRequestCode(LoginProgressForm form)
  {
    if (form.httpRequest != null) {
      return form.httpRequest.getResponseCode();
    }
    if (form.tcpRequest != null) {
      return form.tcpRequest.getResponseCode();
    }
    return 0;
  }
  
  static String getRequestResult(LoginProgressForm form)
  {
    if (form.httpRequest != null) {
      return form.httpRequest.getResponse();
    }
    if (form.tcpRequest != null) {
      return form.tcpRequest.getResponse();
    }
    return "";
  }
  
  static Settings getGpsSettings(LoginProgressForm form)
  {
    return form.gpsSettings;
  }
  
  static LoginCallback getCallback(LoginProgressForm form)
  {
    return form.callback;
  }
  
  static Displayable getReturnScreen(LoginProgressForm form)
  {
    return form.returnScreen;
  }
}
