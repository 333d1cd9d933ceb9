import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Runs ExampleApplet outside a browser, doing the applet viewer's part and no more: a stub that
 * gives the applet its code base (http://<host>/, localhost unless a host is given), a Frame of the
 * size an applet tag would give, then init and start.
 */
public class ExampleAppletHost implements AppletStub {
	private final URL codeBase;

	public ExampleAppletHost(String host) throws MalformedURLException {
		codeBase = new URL("http://" + host + "/");
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	// Shows the applet in a Frame and starts it; closing the window stops and destroys it.
	public static Frame show(final ExampleApplet applet, String host) throws MalformedURLException {
		applet.setStub(new ExampleAppletHost(host));
		applet.setSize(400, 300);
		final Frame frame = new Frame("ExampleApplet");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		applet.start();
		frame.pack();
		frame.setSize(420, 340);
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws MalformedURLException {
		show(new ExampleApplet(), args.length > 0 ? args[0] : "localhost");
	}
}
