/*
 * Stand-in for the browser's applet host (the Java plug-in), which does not run here.
 * It does the host's part only: it hands the command-line parameters to the real
 * grafico.GraphBarras, shows it in a frame and prints on standard output what a browser
 * would open through showDocument. Run with Java's single-file source launcher, see README.md.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import grafico.GraphBarras;

@SuppressWarnings("removal")
public class VisorApplet implements AppletStub, AppletContext {

	private final Map<String, String> parametros = new HashMap<>();

	// Each argument is name=value, split at the first '=': values hold '=' themselves.
	VisorApplet(String[] args) {
		for (String arg : args) {
			int igual = arg.indexOf('=');
			if (igual > 0)
				parametros.put(arg.substring(0, igual), arg.substring(igual + 1));
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			GraphBarras applet = new GraphBarras();
			applet.setStub(new VisorApplet(args));
			JFrame frame = new JFrame("GraphBarras");
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.getContentPane().add(applet);
			frame.setSize(800, 550);
			applet.init();
			applet.start();
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					applet.stop();
					applet.destroy();
					frame.dispose();
					System.exit(0);
				}
			});
			frame.setVisible(true);
		});
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return parametros.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext: showDocument prints what a browser would open.
	public void showDocument(URL url, String target) {
		System.out.println(url);
		System.out.println(target);
	}
	public void showDocument(URL url) { }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
