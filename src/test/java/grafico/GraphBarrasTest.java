/*
 * Drives GraphBarras through the calls a host makes. cargar builds proxy AppletStub and
 * AppletContext objects over a parameter map, runs init and start, and shows the frame. Each test
 * then reads the chart, the datasets and the popup state back through the applet's scroll field.
 * Menu choices go through elegir, and mouse tests use punto to find a panel point over a chart
 * entity by its tooltip. URLs passed to showDocument are collected in abiertos, so link tests can
 * check their order. The enEdt rule runs every test on the event dispatch thread.
 */
package grafico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Pie3DPlot;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Runs GraphBarras as a browser's plug-in would: the parameters come from an AppletStub, the
 * applet sits in a shown frame and the menu items are clicked in the chart panel's popup.
 */
@SuppressWarnings("removal")
public class GraphBarrasTest {

	/**
	 * Title, domain label and range label come first, then label*value pairs, all split by '*'.
	 * The label keeps its '=' part, so the datasets key on "Enero=10" rather than "Enero". Three
	 * categories give the default sizes checked below.
	 */
	static final String VENTAS = "Ventas 2026*Mes*Unidades*Enero=10*10*Febrero=25*25*Marzo=15*15";
	/**
	 * A link value: the part before '*' reaches showDocument as the URL and the part after it as
	 * the target, as the expected strings in the click test show.
	 */
	static final String ENERO = "http://localhost:8000/enero.html*_blank";

	// Each test runs on the event dispatch thread, as Swing's own handlers do; all frames go at the end.
	@Rule
	public TestRule enEdt = (base, description) -> new org.junit.runners.model.Statement() {
		public void evaluate() throws Throwable {
			try {
				SwingUtilities.invokeAndWait(() -> {
					try {
						base.evaluate();
					} catch (Throwable t) {
						// Checked throwables cannot leave the Runnable, so every throwable is
						// wrapped here and unwrapped again at the catch below.
						throw new RuntimeException(t);
					} finally {
						// Disposing in finally also closes frames after a failing test, so
						// ventanaVisible in the next test cannot find a window left over from this
						// one.
						for (Frame f : Frame.getFrames())
							f.dispose();
					}
				});
			} catch (InvocationTargetException e) {
				// invokeAndWait wraps the RuntimeException, which wraps the test's own throwable,
				// so two getCause calls hand JUnit the original assertion failure.
				throw e.getCause().getCause();
			}
		}
	};

	/**
	 * Each entry is "url target", one per showDocument call. JUnit 4 makes a new instance per
	 * test, so the list starts empty each time.
	 */
	private final List<String> abiertos = new ArrayList<>();

	private GraphBarras cargar(String datos, String... links) {
		Map<String, String> parametros = new HashMap<>();
		parametros.put("datos", datos);
		// links[i] becomes parameter link<i>, so a null entry answers getParameter with null, just
		// as a missing name does.
		for (int i = 0; i < links.length; i++)
			parametros.put("link" + i, links[i]);
		AppletContext contexto = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (p, m, args) -> {
					// Only showDocument is recorded; every other context method returns null.
					if (m.getName().equals("showDocument"))
						abiertos.add(args[0] + " " + args[1]);
					return null;
				});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (p, m, args) -> {
					// getParameter reads the map, so any name never put there comes back null.
					switch (m.getName()) {
						case "getParameter": return parametros.get(args[0]);
						case "getAppletContext": return contexto;
						case "isActive": return true;
						default: return null;
					}
				});
		GraphBarras applet = new GraphBarras();
		// The stub is attached before init and start, so getParameter and getAppletContext answer
		// from the first lifecycle call on.
		applet.setStub(stub);
		JFrame frame = new JFrame();
		frame.getContentPane().add(applet);
		frame.setSize(800, 550);
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}

	private static ChartPanel panel(JScrollPane scroll) {
		// Gives null when loading failed and the viewport holds no view.
		return (ChartPanel) scroll.getViewport().getView();
	}

	private static JFreeChart chart(JScrollPane scroll) {
		return panel(scroll).getChart();
	}

	private static List<JMenuItem> opciones(ChartPanel panel) {
		List<JMenuItem> items = new ArrayList<>();
		// Only the popup's first component is read, and it must be a JMenu. Components of the
		// submenu that are not JMenuItems, such as separators, are skipped.
		for (Component c : ((JMenu) panel.getPopupMenu().getComponent(0)).getMenuComponents())
			if (c instanceof JMenuItem)
				items.add((JMenuItem) c);
		return items;
	}

	// Clicks the item as a user does: a disabled item does nothing.
	private static void elegir(JScrollPane scroll, String texto) {
		for (JMenuItem item : opciones(panel(scroll)))
			if (item.getText().equals(texto))
				item.doClick(0);
	}

	private static List<String> deshabilitados(JScrollPane scroll) {
		// Texts keep menu order, so the list comparisons in the tests also check the order of the
		// items.
		List<String> textos = new ArrayList<>();
		for (JMenuItem item : opciones(panel(scroll)))
			if (!item.isEnabled())
				textos.add(item.getText());
		return textos;
	}

	// A point of the panel over the entity whose tooltip starts with clave, or over none for null.
	private static Point punto(ChartPanel panel, String clave) {
		// validate lays out the frame so the panel has a real size. Painting into an offscreen
		// image makes ChartPanel record the entities that getEntityForPoint looks up. The scan
		// goes row by row in steps of 4, so the topmost, leftmost hit wins.
		SwingUtilities.getWindowAncestor(panel).validate();
		panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
		for (int y = 0; y < panel.getHeight(); y += 4)
			for (int x = 0; x < panel.getWidth(); x += 4) {
				ChartEntity e = panel.getEntityForPoint(x, y);
				if (clave == null ? e == null : e != null && e.getToolTipText().startsWith(clave))
					return new Point(x, y);
			}
		throw new AssertionError("nada en el panel para " + clave);
	}

	private static void raton(ChartPanel panel, int tipo, String clave) {
		Point p = punto(panel, clave);
		// Dispatched straight to the panel, so its own mouse listeners get a single button-1 event
		// at the found point.
		panel.dispatchEvent(new MouseEvent(panel, tipo, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	private static Ventana ventanaVisible() {
		// Hidden Ventana frames are skipped, which lets a test tell a newly opened window from one
		// the applet has hidden.
		for (Frame f : Frame.getFrames())
			if (f instanceof Ventana && f.isVisible())
				return (Ventana) f;
		return null;
	}

	@Test
	public void cargaLaGraficaDeBarras() {
		GraphBarras a = cargar("Notas*Alumno*Nota*Ana=1*1*Luis=2*2");
		CategoryPlot plot = chart(a.scroll).getCategoryPlot();
		assertEquals("Notas", chart(a.scroll).getTitle().getText());
		assertEquals("Alumno", plot.getDomainAxis().getLabel());
		assertEquals("Nota", plot.getRangeAxis().getLabel());
		assertTrue(chart(a.scroll).getLegend() != null && plot.getValueLabelsVisible());
		assertEquals(2.0, a.categoryDataset.getValue("Luis=2", "").doubleValue(), 0);
		assertEquals(1.0, a.pieDataset.getValue("Ana=1").doubleValue(), 0);
		// Ana=1 and Luis=2 total 3, so 1/3 becomes 33.3 and 2/3 becomes 66.7: the percentages are
		// rounded to one decimal.
		assertEquals(33.3, a.categoryDatasetPorcentual.getValue("Ana=1", "").doubleValue(), 0);
		assertEquals(66.7, a.pieDatasetPorcentual.getValue("Luis=2").doubleValue(), 0);
		// At load time, each option whose state is already in effect is disabled: bars, legends,
		// values, amounts and the normal view.
		assertEquals(Arrays.asList("Grafica de barras", "Mostrar leyendas", "Mostrar valores", "Ver cantidades",
				"Vista normal"), deshabilitados(a.scroll));
		// The panel's popup has no "Save as..." item at its top level.
		for (Component c : panel(a.scroll).getPopupMenu().getComponents())
			assertFalse(c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Save as..."));
	}

	@Test
	public void valorNoNumericoNoCargaElApplet() {
		PrintStream salida = System.out;
		ByteArrayOutputStream impreso = new ByteArrayOutputStream();
		// Output is captured because the failure is only reported on System.out. Restoring it in
		// finally keeps it from staying redirected if cargar throws.
		System.setOut(new PrintStream(impreso, true));
		GraphBarras a;
		try {
			a = cargar("Ventas*Mes*Unidades*Enero=10*diez");
		} finally {
			System.setOut(salida);
		}
		assertTrue(impreso.toString().contains("APPLET NO CARGADO"));
		assertNull(a.scroll.getViewport().getView());
	}

	@Test
	public void cambiaEntreBarrasYTorta() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "Grafica de torta");
		assertTrue(chart(a.scroll).getPlot() instanceof Pie3DPlot);
		assertEquals("Ventas 2026", chart(a.scroll).getTitle().getText());
		assertTrue(deshabilitados(a.scroll).contains("Grafica de torta"));
		elegir(a.scroll, "Grafica de barras");
		assertTrue(chart(a.scroll).getPlot() instanceof CategoryPlot);
		assertFalse(deshabilitados(a.scroll).contains("Grafica de torta"));
	}

	@Test
	public void retiraYMuestraLeyendas() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "Retirar leyendas");
		assertNull(chart(a.scroll).getLegend());
		// The current chart type is redrawn with the new setting.
		elegir(a.scroll, "Grafica de torta");
		assertNull(chart(a.scroll).getLegend());
		elegir(a.scroll, "Mostrar leyendas");
		assertTrue(chart(a.scroll).getPlot() instanceof PiePlot && chart(a.scroll).getLegend() != null);
	}

	@Test
	public void retiraYMuestraValores() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "Retirar valores");
		assertFalse(chart(a.scroll).getCategoryPlot().getValueLabelsVisible());
		elegir(a.scroll, "Grafica de torta");
		assertEquals(PiePlot.NO_LABELS, ((PiePlot) chart(a.scroll).getPlot()).getSectionLabelType());
		elegir(a.scroll, "Mostrar valores");
		assertEquals(PiePlot.VALUE_LABELS, ((PiePlot) chart(a.scroll).getPlot()).getSectionLabelType());
		elegir(a.scroll, "Grafica de barras");
		assertTrue(chart(a.scroll).getCategoryPlot().getValueLabelsVisible());
	}

	@Test
	public void cambiaEntrePorcentajesYCantidades() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "Retirar valores");
		elegir(a.scroll, "Ver porcentajes");
		// Choosing percentages turns the value labels back on even though they were removed just
		// before, and it disables "Mostrar valores".
		assertSame(a.categoryDatasetPorcentual, chart(a.scroll).getPlot().getDataset());
		assertTrue(chart(a.scroll).getCategoryPlot().getValueLabelsVisible());
		assertEquals(Arrays.asList("Grafica de barras", "Mostrar leyendas", "Mostrar valores", "Ver porcentajes",
				"Vista normal"), deshabilitados(a.scroll));
		elegir(a.scroll, "Grafica de torta");
		assertSame(a.pieDatasetPorcentual, chart(a.scroll).getPlot().getDataset());
		elegir(a.scroll, "Retirar valores");
		elegir(a.scroll, "Ver cantidades");
		assertSame(a.pieDataset, chart(a.scroll).getPlot().getDataset());
		assertEquals(PiePlot.VALUE_LABELS, ((PiePlot) chart(a.scroll).getPlot()).getSectionLabelType());
	}

	@Test
	public void vistaCentradaYNormal() {
		GraphBarras a = cargar(VENTAS);
		// With 3 bars the preferred width is 3 * 35 = 105; the centred view drops the preferred
		// size to zero.
		assertEquals(new Dimension(3 * 35, 490), panel(a.scroll).getPreferredSize());
		elegir(a.scroll, "Vista centrada");
		assertEquals(new Dimension(0, 0), panel(a.scroll).getPreferredSize());
		elegir(a.scroll, "Vista normal");
		assertEquals(new Dimension(3 * 35, 490), panel(a.scroll).getPreferredSize());
	}

	// Over 20 bars the panel grows for the scroll bars; over 20 sectors the pie does too.
	@Test
	public void masDeVeinteItemsAgrandanElPanel() {
		StringBuilder datos = new StringBuilder("Muchos*X*Y");
		// 21 categories, one more than 20, each with value 1.
		for (int i = 0; i < 21; i++)
			datos.append("*C").append(i).append("=1*1");
		GraphBarras a = cargar(datos.toString());
		assertEquals(21 * 35, panel(a.scroll).getMaximumDrawWidth());
		assertEquals(new Dimension(21 * 35, 490), panel(a.scroll).getPreferredSize());
		elegir(a.scroll, "Grafica de torta");
		// The pie's preferred size is 355 high and 400 + 355 * 0.8 = 684 wide.
		assertEquals(new Dimension(400 + (int) (355 * 0.8), 355), panel(a.scroll).getPreferredSize());
		elegir(a.scroll, "Vista centrada");
		assertEquals(new Dimension(0, 0), panel(a.scroll).getPreferredSize());
	}

	@Test
	public void clicEnBarraOSectorConEnlaceAbreSuUrl() {
		// link0 belongs to Enero, link1 is null so Febrero has no link, and link2 belongs to Marzo
		// with the target "centro". Link i thus follows category i in both chart types.
		GraphBarras a = cargar(VENTAS, ENERO, null, "http://localhost:8000/marzo.html*centro");
		raton(panel(a.scroll), MouseEvent.MOUSE_CLICKED, "Febrero");
		assertEquals(Arrays.asList(), abiertos);
		raton(panel(a.scroll), MouseEvent.MOUSE_CLICKED, "Enero");
		elegir(a.scroll, "Grafica de torta");
		raton(panel(a.scroll), MouseEvent.MOUSE_CLICKED, "Marzo");
		assertEquals(Arrays.asList("http://localhost:8000/enero.html _blank", "http://localhost:8000/marzo.html centro"),
				abiertos);
	}

	@Test
	public void cursorDeManoSoloSobreBarrasConEnlace() {
		GraphBarras a = cargar(VENTAS, ENERO);
		elegir(a.scroll, "En ventana");
		Ventana v = ventanaVisible();
		// Both the applet and the opened window are checked, and the cursor is read from the
		// container, not from the panel.
		for (Component c : new Component[] { a, v }) {
			ChartPanel p = panel(c == a ? a.scroll : v.scroll);
			raton(p, MouseEvent.MOUSE_MOVED, "Enero");
			assertEquals(Cursor.HAND_CURSOR, c.getCursor().getType());
			raton(p, MouseEvent.MOUSE_MOVED, "Febrero");
			assertEquals(Cursor.DEFAULT_CURSOR, c.getCursor().getType());
			// Going back to Enero before the move with null checks that leaving every entity
			// resets a hand cursor.
			raton(p, MouseEvent.MOUSE_MOVED, "Enero");
			raton(p, MouseEvent.MOUSE_MOVED, null);
			assertEquals(Cursor.DEFAULT_CURSOR, c.getCursor().getType());
		}
	}

	@Test
	public void enVentanaMuestraLaMismaGrafica() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "Retirar leyendas");
		elegir(a.scroll, "En ventana");
		Ventana v = ventanaVisible();
		CategoryPlot plot = chart(v.scroll).getCategoryPlot();
		assertEquals("Ventas 2026", v.getTitle());
		assertEquals("Ventas 2026", chart(v.scroll).getTitle().getText());
		assertEquals("Mes", plot.getDomainAxis().getLabel());
		assertEquals("Unidades", plot.getRangeAxis().getLabel());
		assertNull(chart(v.scroll).getLegend());
		// The window starts with the applet's current settings, so "Retirar leyendas" is disabled
		// here, unlike in the applet at load time.
		assertEquals(Arrays.asList("Grafica de barras", "Retirar leyendas", "Mostrar valores", "Ver cantidades",
				"Vista normal"), deshabilitados(v.scroll));
		// The window's own menu changes its chart only.
		elegir(v.scroll, "Grafica de torta");
		assertTrue(chart(v.scroll).getPlot() instanceof Pie3DPlot);
		assertTrue(chart(a.scroll).getPlot() instanceof CategoryPlot);
		// Closed (hidden) and shown again, the window keeps its popup as it was.
		Component[] popup = panel(v.scroll).getPopupMenu().getComponents();
		v.setVisible(false);
		v.setVisible(true);
		assertArrayEquals(popup, panel(v.scroll).getPopupMenu().getComponents());
		// Choosing "En ventana" again hides the old window and opens a new one with the applet's
		// bar chart, not the pie chosen in the old window.
		elegir(a.scroll, "En ventana");
		assertFalse(v.isVisible());
		assertNotSame(v, ventanaVisible());
		assertTrue(chart(ventanaVisible().scroll).getPlot() instanceof CategoryPlot);
	}

	@Test
	public void destroyOcultaLaVentana() {
		GraphBarras a = cargar(VENTAS);
		elegir(a.scroll, "En ventana");
		Ventana v = ventanaVisible();
		// destroy hides an open window.
		a.destroy();
		assertFalse(v.isVisible());
	}
}
