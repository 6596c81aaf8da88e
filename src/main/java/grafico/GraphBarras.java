/*
 * An applet that reads one "datos" parameter of '*'-separated tokens (title, X axis label, Y axis
 * label, then caption and value pairs) and fills four datasets: raw and percentage versions of a
 * category dataset and a pie dataset. It shows them as a 3D bar or pie chart inside a scroll pane.
 * init fills the datasets and calls enBarras before modificaPopup, because the popup being
 * extended belongs to the chart panel that enBarras creates. Popup items go through
 * actionPerformed, which changes the shared flags and redraws with enBarras or enTorta according
 * to estado. Optional "linkN" parameters tie a caption to a Links target that a click opens and
 * mouse movement signals with a hand cursor.
 */
package grafico;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Pie3DPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;

public class GraphBarras extends JApplet implements 
		MouseListener, MouseMotionListener, ActionListener {
	
    /**
     * Created by the first enBarras or enTorta call and reused afterwards through setChart, so the
     * mouse listeners and the popup changes are attached only once.
     */
    private ChartPanel chartPanel;
    JScrollPane scroll;
    /**
     * Entity under the pointer, refreshed on every mouseMoved call.
     */
    private ChartEntity chartEntity;

    // Dataset tipo category. Es el que verdaderamente se usa en la grafica de 
    // barras.
    DefaultCategoryDataset categoryDataset;
    /**
     * Same rows as categoryDataset, with each value replaced by its share of the total, rounded to
     * one decimal.
     */
    DefaultCategoryDataset categoryDatasetPorcentual;

    // Dataset tipo Pie para la grafica de torta.
    DefaultPieDataset pieDataset;
    /**
     * Same items as pieDataset, with each value replaced by its percentage of the total, rounded
     * to one decimal.
     */
    DefaultPieDataset pieDatasetPorcentual;
    
    String titulo;
    String ejeX;
    String ejeY;
    
    /**
     * Set to BARRAS_VERTICALES or TORTA at the end of each redraw; actionPerformed reads it to
     * redraw the same kind of chart after a flag changes.
     */
    private int estado;
    // Valores para estado 
    public static final int BARRAS_VERTICALES	= 1;
    public static final int TORTA				= 2;
    
    /**
     * Display flags read by both enBarras and enTorta and changed only by init and
     * actionPerformed.
     */
    private boolean conLeyenda;
    private boolean conValores;
    private boolean porcentual;

    // vistaNormal = se acomoda el tamaño del panel para que pueda verse bien el graph (true)
    // vistaNormal = todo apretado en el espacio disponible (false)
    private boolean vistaNormal;
    
    /**
     * Maps the part of a caption before its first '=' to the Links target for that caption; filled
     * in init and handed to Ventana as well.
     */
    private HashMap enlaces;
    
    // Popup menu
    private JMenu opciones;
    private JMenuItem barras;
    private JMenuItem torta;
    private JMenuItem mostrarLeyendas;
    private JMenuItem retirarLeyendas;
    private JMenuItem mostrarValores;
    private JMenuItem mostrarPorcentajes;
    private JMenuItem mostrarCantidades;
    private JMenuItem retirarValores;
    private JMenuItem verNormal;
    private JMenuItem verCentrado;
    private JMenuItem verFrame;
    
    // Ventana en que puede mostrarse el Graph
    private Ventana v;
    
    

    public void init() {
    
    	// i counts caption and value pairs, so that pair i looks up the parameter named "link" +
    	// i.
    	int i = 0;
    	int tope = 1;
    	
        String parametro = getParameter("datos");
	
        // Example: "T*X*Y*A*10*B*30" gives title T, axes X and Y, and two pairs, A with 10 and B
        // with 30.
        StringTokenizer token = new StringTokenizer(parametro,"*");
        ArrayList datos = new ArrayList();
        ArrayList captions = new ArrayList();
        
        titulo = token.nextToken();
        ejeX = token.nextToken();
        ejeY = token.nextToken();
		categoryDataset = new DefaultCategoryDataset();
		categoryDatasetPorcentual = new DefaultCategoryDataset();
		pieDataset = new DefaultPieDataset();
		pieDatasetPorcentual = new DefaultPieDataset();
		
		scroll = new JScrollPane();
		getContentPane().add(scroll);
        
		try {
			enlaces = new HashMap();
			double sumatoria = 0.00;
			
			// Each pass takes two tokens, a caption and its value, and adds the value to
			// sumatoria, the total that the percentages are based on.
			for (i = 0; token.hasMoreElements(); i++) {
			 
				String caption = token.nextToken();
				Double valor = new Double(token.nextToken());
				sumatoria += valor.doubleValue();
				datos.add(valor);
				captions.add(caption);
				
				// Ahora si hubiera un link para este rotulo ...
				String link = getParameter("link" + i);
				// A link parameter holds "url*target"; its key is only the caption text before the
				// first '=', which is also how the mouse handlers read entity tooltips.
				if (link != null) {
					StringTokenizer tokenLink = new StringTokenizer(link, "*");
					Links enlaceTarget = new Links(tokenLink.nextToken(), tokenLink.nextToken());
					tokenLink = new StringTokenizer(caption, "=");
					enlaces.put(tokenLink.nextToken(), enlaceTarget);
				}
			}
			
			// Percentages are formatted to one decimal with the default locale, and replace turns
			// a decimal comma into a point so that new Double can parse the text.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(1);
			
			tope = datos.size();
			for (i = 0; i < tope; i++) {
				Double valor = (Double) datos.get(i);
				double aux = valor.doubleValue();
				// With values 10 and 30 the total is 40, so 10 gives 10*100/40 = 25.0 and 30 gives
				// 75.0.
				aux = (aux * 100)/sumatoria;
				pieDataset.setValue((String) captions.get(i), valor);
				String texto = nf.format(aux);
				texto = texto.replace(',', '.');
				pieDatasetPorcentual.setValue((String) captions.get(i), new Double(texto));
				// Each caption becomes its own row under a single empty column key, so every bar
				// is its own series with its own colour and legend entry.
				categoryDataset.addValue(valor, (String) captions.get(i), "");
				categoryDatasetPorcentual.addValue(new Double(texto), (String) captions.get(i), "");
			}
		}
		catch (NumberFormatException ne) {
			System.out.println("Error en un parámetro numérico");
			System.out.println("APPLET NO CARGADO");
			return;
		}
		
		// Starting state: legend on, values on, normal view, raw quantities; enBarras must run
		// before modificaPopup because it creates chartPanel.
		conLeyenda = true;
		conValores = true;
		vistaNormal = true;
		porcentual = false;
		enBarras();
		modificaPopup();
		// Menu items for the options that are already active are disabled, so only the
		// alternatives can be chosen.
		barras.setEnabled(false);
		mostrarLeyendas.setEnabled(false);
		mostrarValores.setEnabled(false);
		mostrarCantidades.setEnabled(false);
		verNormal.setEnabled(false);
		
    }
    
    // Calcula el tamaño del panel para la gráfica de barras
    private Dimension calculaTamanoBarras(int numeroBarras) {
    	
		// Each bar gets 35 pixels of width under a fixed height; 30 bars give 1050 by 490.
		int x = numeroBarras*35;
		int y = 490;
		return (new Dimension(x, y));
    	
    }
    
    // Calcula el tamaño del panel para la gráfica de torta
    // a partir de que hay más de 20 sectores
    private Dimension calculaTamanoTorta(int numeroItems) {
    	
		// Height grows by 5 pixels per item and width follows from it; 30 items give y = 250 + 150
		// = 400 and x = 400 + 320 = 720.
		int y = 250 + numeroItems*5;
		int x = 400 + (int)(y*0.8);
		return (new Dimension(x, y));
    	
    }
    
    /**
     * Rebuilds the bar chart from the percentage or raw category dataset, depending on porcentual,
     * and puts the panel into the scroll pane.
     */
    public void enBarras() {
         
        JFreeChart chart;
        if (porcentual)
        	chart = ChartFactory.createVerticalBarChart3D(titulo, ejeX, ejeY, categoryDatasetPorcentual, conLeyenda, true, false);
        else
        	chart = ChartFactory.createVerticalBarChart3D(titulo, ejeX, ejeY, categoryDataset, conLeyenda, true, false);
        
		// Gradient from white to light gray over 70 pixels; the cyclic flag makes it repeat across
		// the whole background.
		chart.setBackgroundPaint(new GradientPaint(
				0.0F, 0.0F, Color.WHITE, 70.0F, 0.0F, new Color(211, 211, 211), true));
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setValueLabelsVisible(conValores);
		// The only column key is an empty string, so the category tick labels are hidden.
		plot.getDomainAxis().setTickLabelsVisible(false);
		
		// The first call creates the panel and registers this applet as its mouse listener; later
		// calls only swap the chart.
		if (chartPanel == null) {
			chartPanel = new ChartPanel(chart);
			chartPanel.addMouseListener(this);
			chartPanel.addMouseMotionListener(this);
		}
		else
			chartPanel.setChart(chart);
		if (vistaNormal) {
			// With a single column this equals the number of captions; the percentage dataset has
			// the same shape, so the count holds for both.
			int numBarras = categoryDataset.getColumnCount()*categoryDataset.getRowCount();
			// Si hay más de 20 barras, estira el tamaño del panel
			// tendrá que aparecer barra de scroll
			if (numBarras > 20)
				chartPanel.setMaximumDrawWidth(numBarras*35);
			chartPanel.setMaximumDrawHeight(400);
			chartPanel.setMinimumDrawHeight(200);
			chartPanel.setMinimumDrawWidth(200);
			// The preferred size is set even for 20 bars or fewer; 10 bars give 350 by 490.
			chartPanel.setPreferredSize(calculaTamanoBarras(numBarras));
		}
		else
			chartPanel.setPreferredSize(new Dimension(0, 0));
			
		scroll.setViewportView(chartPanel);
		estado = BARRAS_VERTICALES;
		
		
    }
    
    /**
     * Rebuilds the pie chart from the percentage or raw pie dataset and installs it the same way
     * enBarras does.
     */
    public void enTorta() {
    
        JFreeChart chart;
        if (porcentual)
        	chart = ChartFactory.createPie3DChart(titulo, pieDatasetPorcentual, conLeyenda, true, false);
        else
        	chart = ChartFactory.createPie3DChart(titulo, pieDataset, conLeyenda, true, false);
        	
        chart.setBackgroundPaint(new GradientPaint(
        		0.0F, 0.0F, Color.WHITE, 70.0F, 0.0F, new Color(211, 211, 211), true));
        Pie3DPlot plot = (Pie3DPlot) chart.getPlot();
        
        // Value labels show whichever numbers the chosen dataset holds, so in percentage mode the
        // sections show percentages.
        if (conValores)
        	plot.setSectionLabelType(PiePlot.VALUE_LABELS);
        else
        	plot.setSectionLabelType(PiePlot.NO_LABELS);
        	
        if (chartPanel == null) {
            chartPanel = new ChartPanel(chart);
            chartPanel.addMouseListener(this);
            chartPanel.addMouseMotionListener(this);
        }
        else
            chartPanel.setChart(chart);
        
        // Both branches apply the same rule: the panel is enlarged only with more than 20 items in
        // normal view; otherwise it fills the visible area.
        int numItems = pieDataset.getItemCount();
        if (conLeyenda) {
        	if ((numItems > 20) && vistaNormal)
        		chartPanel.setPreferredSize(calculaTamanoTorta(numItems));
        	else
        		chartPanel.setPreferredSize(new Dimension(0, 0));
        }
        else {
        	if ((numItems > 20) && vistaNormal)
        		chartPanel.setPreferredSize(calculaTamanoTorta(numItems));
        	else
        		chartPanel.setPreferredSize(new Dimension(0, 0));
        }
			
        scroll.setViewportView(chartPanel);
        estado = TORTA;
        
    }
        
    /**
     * Adds an "Opciones" submenu at the top of the chart panel's popup; it needs chartPanel to
     * exist and must be called once, since each call adds another submenu.
     */
    public void modificaPopup() {
		
		JPopupMenu popup = chartPanel.getPopupMenu();
		
		opciones = new JMenu("Opciones");
		opciones.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		
		barras = new JMenuItem("Grafica de barras");
		barras.setActionCommand("Grafica de barras");
		barras.addActionListener(this);
		torta = new JMenuItem("Grafica de torta");
		torta.setActionCommand("Grafica de torta");
		torta.addActionListener(this);
		mostrarLeyendas = new JMenuItem("Mostrar leyendas");
		mostrarLeyendas.setActionCommand("Mostrar leyendas");
		mostrarLeyendas.addActionListener(this);
		retirarLeyendas = new JMenuItem("Retirar leyendas");
		retirarLeyendas.setActionCommand("Retirar leyendas");
		retirarLeyendas.addActionListener(this);
		mostrarValores = new JMenuItem("Mostrar valores");
		mostrarValores.setActionCommand("Mostrar valores");
		mostrarValores.addActionListener(this);
		retirarValores = new JMenuItem("Retirar valores");
		retirarValores.setActionCommand("Retirar valores");
		retirarValores.addActionListener(this);
		mostrarPorcentajes = new JMenuItem("Ver porcentajes");
		mostrarPorcentajes.setActionCommand("Ver porcentajes");
		mostrarPorcentajes.addActionListener(this);
		mostrarCantidades = new JMenuItem("Ver cantidades");
		mostrarCantidades.setActionCommand("Ver cantidades");
		mostrarCantidades.addActionListener(this);
		verNormal = new JMenuItem("Vista normal");
		verNormal.setActionCommand("Vista normal");
		verNormal.addActionListener(this);
		verCentrado = new JMenuItem("Vista centrada");
		verCentrado.setActionCommand("Vista centrada");
		verCentrado.addActionListener(this);
		verFrame = new JMenuItem("En ventana");
		verFrame.setActionCommand("En ventana");
		verFrame.addActionListener(this);

		// Armo el submenù
		opciones.add(barras);
		opciones.add(torta);
		opciones.addSeparator();
		opciones.add(mostrarLeyendas);
		opciones.add(retirarLeyendas);
		opciones.addSeparator();
		opciones.add(mostrarValores);
		opciones.add(retirarValores);
		opciones.addSeparator();
		opciones.add(mostrarCantidades);
		opciones.add(mostrarPorcentajes);
		opciones.addSeparator();
		opciones.add(verNormal);
		opciones.add(verCentrado);
		opciones.addSeparator();
		opciones.add(verFrame);
		
		// Agrego el submenù al popup
		popup.add(opciones, 0);
		popup.add(new JPopupMenu.Separator(), 1);
		int tam = popup.getComponentCount();
		Font fuente = new Font(Font.DIALOG, Font.PLAIN, 12);
		for (int i = 1; i < tam; i++) {
			Component aux = popup.getComponent(i);
			if (aux instanceof JMenuItem) {
				JMenuItem auxMenu = (JMenuItem) aux;
				// After removing "Save as...", i and tam are decreased so the component that moves
				// into slot i is checked next.
				if (auxMenu.getText().equals("Save as...")) {
					popup.remove(auxMenu);
					tam--;
					i--;
				}
				else if (auxMenu.getText().equals("Properties...")) {
					// Removes the component right after "Properties..." and shrinks tam to match.
					popup.remove(i+1);
					tam--;
				}
				auxMenu.setFont(fuente);
			}
		}
   
    }
    
    // Destrucción del applet. Acá se cierra la ventana
    // que muestra el graph si hubiera estado visible
    public void destroy() {
    
    	// Hides and disposes of the separate window so it does not stay open after the applet ends.
    	if (v != null) {
    		v.setVisible(false);
    		v.dispose();
    		v = null;
    	}
    	super.destroy();
    	
    }
    
    
	/**
	 * Each command string must match the action command set in modificaPopup exactly. The show and
	 * hide branches check their flag first, so choosing an already active option does not redraw.
	 */
	public void actionPerformed(ActionEvent e) {
	
		if (e.getActionCommand().equals("Grafica de barras")) {
			enBarras();
			barras.setEnabled(false);
			torta.setEnabled(true);
		}
		if (e.getActionCommand().equals("Grafica de torta")) {
			enTorta();
			torta.setEnabled(false);
			barras.setEnabled(true);
		}
		if (e.getActionCommand().equals("Mostrar leyendas")) {
			if (!conLeyenda) {
				mostrarLeyendas.setEnabled(false);
				retirarLeyendas.setEnabled(true);
				conLeyenda = true;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Retirar leyendas")) {
			if (conLeyenda) {
				mostrarLeyendas.setEnabled(true);
				retirarLeyendas.setEnabled(false);
				conLeyenda = false;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Mostrar valores")) {
			if (!conValores) {
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				conValores = true;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Retirar valores")) {
			if (conValores) {
				mostrarValores.setEnabled(true);
				retirarValores.setEnabled(false);
				conValores = false;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		// Switching between percentages and quantities also turns values on and sets the value
		// items to match, so the new numbers are visible at once.
		if (e.getActionCommand().equals("Ver porcentajes")) {
			if (!porcentual) {
				mostrarPorcentajes.setEnabled(false);
				mostrarCantidades.setEnabled(true);
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				porcentual = true;
				conValores = true;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Ver cantidades")) {
			if (porcentual) {
				mostrarPorcentajes.setEnabled(true);
				mostrarCantidades.setEnabled(false);
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				porcentual = false;
				conValores = true;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Vista normal")) {
			if (!vistaNormal) {
				verNormal.setEnabled(false);
				verCentrado.setEnabled(true);
				vistaNormal = true;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		if (e.getActionCommand().equals("Vista centrada")) {
			if (vistaNormal) {
				verNormal.setEnabled(true);
				verCentrado.setEnabled(false);
				vistaNormal = false;
				switch (estado) {
					case BARRAS_VERTICALES	: enBarras(); break;
					case TORTA				: enTorta(); break;
				}
			}
		}
		// Any window already open is hidden and disposed first, so the applet keeps at most one
		// Ventana; the new one gets the current flags and the same dataset and link map objects.
		if (e.getActionCommand().equals("En ventana")) {
			if (v != null) {
				v.setVisible(false);
				v.dispose();
				v = null;
			}
			v = new Ventana();
			v.setTitulo(titulo);
			v.setEjeX(ejeX);
			v.setEjeY(ejeY);
			v.setEstado(estado);
			v.setLeyenda(conLeyenda);
			v.setValores(conValores);
			v.setPorcentual(porcentual);
			v.setVistaNormal(vistaNormal);
			v.setCategoryDataset(categoryDataset);
			v.setCategoryDatasetPorcentual(categoryDatasetPorcentual);
			v.setPieDataset(pieDataset);
			v.setPieDatasetPorcentual(pieDatasetPorcentual);
			v.setEnlaces(enlaces);
			v.setVisible(true);
		}
	}
	
    public void mouseClicked(MouseEvent e) {

		// The tooltip text of the clicked entity is split at '=' and its first part is looked up
		// in enlaces; a match opens the URL in the named target frame through the applet context.
		ChartEntity ent = chartPanel.getEntityForPoint(e.getX(), e.getY());
		Links enlaceTarget;
		
		if (ent != null) {
		
			StringTokenizer token = new StringTokenizer(ent.getToolTipText(), "=");
			String clave = token.nextToken();
			enlaceTarget = (Links) enlaces.get(clave);
			try {
				if (enlaceTarget != null) {
					getAppletContext().showDocument(new URL(enlaceTarget.getLink()), enlaceTarget.getTarget());
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
        }
        else
        	System.out.println("Lo encuentra nulo: " + e.getX() + " " + e.getY());
        
    }
            
    /**
     * Adds the scroll pane to the applet's content pane, as init also does.
     */
    public void ponePanel() {
    
    	this.getContentPane().add(scroll);
    	
    }
    
    public void mouseExited(MouseEvent e) {
        // Resets the cursor when the pointer leaves the panel, because mouseMoved may have left
        // the hand cursor set.
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {

        // The hand cursor shows only over an entity that has a link. Over empty space the cursor
        // goes back to the default one.
        chartEntity = chartPanel.getEntityForPoint(e.getX(), e.getY());
        if (chartEntity != null) {
			// Uses the same key rule as mouseClicked, so the hand cursor appears exactly where a
			// click would open a link.
			StringTokenizer token = new StringTokenizer(chartEntity.getToolTipText(), "=");
			String clave = token.nextToken();
			Links enlaceTarget = (Links) enlaces.get(clave);
			if (enlaceTarget != null)
				this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			else
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        else
        	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    }            
}
