/*
 * Shows one JFreeChart at a time inside a scroll pane, either as a 3D vertical bar chart or as a
 * 3D pie chart, built from datasets, titles and flags passed in through setters before the window
 * is shown. Showing the window builds the chart for the chosen estado, adds an "Opciones" submenu
 * to the chart panel's popup, and disables the menu items that match the current flags. Each menu
 * action flips one flag, swaps which item of its pair is enabled, and rebuilds the chart through
 * enBarras or enTorta. Both builders reuse one ChartPanel and record the chart type in estado.
 * Moving the mouse over the panel turns the window cursor into a hand when the hovered entity's
 * tooltip key is found in the enlaces map.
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
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JFrame;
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

public class Ventana extends JFrame implements MouseListener, MouseMotionListener, ActionListener{

	
	/**
	 * The single chart panel, created by the first enBarras or enTorta call and reused afterwards
	 * through setChart, so its mouse listeners and modified popup menu survive every chart switch.
	 */
	private ChartPanel chartPanel ;
	JScrollPane scroll;
	/**
	 * Entity under the pointer as of the last mouseMoved call; it is only read there.
	 */
	private ChartEntity chartEntity;
	
	//Para los datos "abolutos"
	DefaultCategoryDataset categoryDataset;
	//Para los datos expresados en porcentaje
	DefaultCategoryDataset categoryDatasetPorcentual;
	
	/**
	 * enTorta picks between the two pie datasets by porcentual, but it always sizes the panel from
	 * pieDataset's item count.
	 */
	DefaultPieDataset pieDataset ;
	DefaultPieDataset pieDatasetPorcentual;
	
	//para los valores del titulo y los ejes
	String titulo,ejeX,ejeY;
	
	/**
	 * Chart type on screen, GraphBarras.BARRAS_VERTICALES or GraphBarras.TORTA; setEstado chooses
	 * it before showing, the builders overwrite it, and the action handlers use it to pick which
	 * builder to rerun.
	 */
	private int estado;
	/**
	 * Display flags read by the builders; each flag has a pair of menu items, and the item for the
	 * current state is kept disabled.
	 */
	private boolean conLeyenda,conValores,porcentual,vistaNormal;
	
	/**
	 * Keys are tooltip prefixes and values are Links; mouseMoved dereferences it without a null
	 * check, so setEnlaces must run before the pointer moves over a chart entity.
	 */
	private HashMap enlaces;
	
	//popupmenu
	private JMenu opciones;
	/**
	 * All menu items stay null until modificaPopup creates them.
	 */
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
	
	/**
	 * Hiding on close keeps the frame and all its flags, so it can be shown again; the scroll pane
	 * is the container the builders fill.
	 */
	public Ventana()
	{
		super();
		
		setBounds(10,10,780,500);
		
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		scroll = new JScrollPane();
		
		getContentPane().add(scroll);
		
	}
	
	/**
	 * The title feeds both the frame title and the title of every chart built later.
	 */
	public void setTitulo(String titulo)
	{
		this.titulo = titulo;
		setTitle(titulo);
	}
	
	/**
	 * None of the dataset or flag setters redraws anything; the values take effect at the next
	 * enBarras or enTorta call.
	 */
	public void setCategoryDataset(DefaultCategoryDataset categoryDataset)
	{
		this.categoryDataset = categoryDataset;
	}
	
	public void setCategoryDatasetPorcentual(DefaultCategoryDataset categoryDatasetPorcentual)
	{
		this.categoryDatasetPorcentual = categoryDatasetPorcentual;
	}
	
	public void setPieDataset(DefaultPieDataset pieDataset)
	{
		this.pieDataset = pieDataset;
	}
	
	public void setPieDatasetPorcentual(DefaultPieDataset pieDatasetPorcentual)
	{
		this.pieDatasetPorcentual = pieDatasetPorcentual;
	}
	
	public void setEnlaces(HashMap enlaces)
	{
		this.enlaces = enlaces;
	}	
	
	/*
	 * 1:Barras
	 * 2:Circular
	 */
	public void setEstado(int estado)
	{
		this.estado = estado;
	}
	
	public void setLeyenda(boolean conLeyenda)
	{
		this.conLeyenda = conLeyenda;
	}
	
	public void setValores(boolean conValores)
	{
		this.conValores = conValores;
	}
	
	public void setPorcentual(boolean porcentual)
	{
		this.porcentual = porcentual;
	}
	
	public void setVistaNormal(boolean vistaNormal)
	{
		this.vistaNormal = vistaNormal;
	}
	
	public void setEjeX(String ejeX)
	{
		this.ejeX = ejeX;
	}
	
	public void setEjeY(String ejeY)
	{
		this.ejeY = ejeY;
	}
	
	/**
	 * Showing the window rebuilds the chart and aligns the popup items with the flags; hiding
	 * skips all of this.
	 */
	public void setVisible(boolean flag)
	{
		
		if(flag)
		{
			switch(estado)
			{
				// The menu items exist only once modificaPopup has run, so estado must be BARRAS_VERTICALES
				// or TORTA before showing; any other value leaves them null and the enabling below fails.
				// It runs on the first showing only, so showing the window again keeps its popup.
				case GraphBarras.BARRAS_VERTICALES: enBarras(); 
						if(opciones == null)
							modificaPopup();
						barras.setEnabled(false);
						break;
				case GraphBarras.TORTA: enTorta(); 
						if(opciones == null)
							modificaPopup();
						torta.setEnabled(false);
						break;
			}
			
			// The disabled item is the one that would do nothing now, e.g. with conLeyenda true
			// "Mostrar leyendas" is greyed out; items disabled on an earlier showing are not
			// re-enabled here.
			if(conLeyenda)
				this.mostrarLeyendas.setEnabled(false);
			else
				this.retirarLeyendas.setEnabled(false);
			
			if(conValores)
				this.mostrarValores.setEnabled(false);
			else
				this.retirarValores.setEnabled(false);
			
			if(porcentual)
				this.mostrarPorcentajes.setEnabled(false);
			else
				this.mostrarCantidades.setEnabled(false);
			
			if(vistaNormal)
				this.verNormal.setEnabled(false);
			else
				this.verCentrado.setEnabled(false);
			
		}
	
		super.setVisible(flag);
	}
	
	public void init()
	{	
	}
	
	//Dimension acordada a cada barra
	private Dimension calculaTamanoBarras(int numeroBarras)
	{
		// Each bar gets 35 pixels of width at a fixed height of 500, e.g. 30 bars give 1050x500.
		int x = numeroBarras*35;
		int y = 500;
		return new Dimension(x,y);
	}
	
	//El alto crece 5 por cada item a partir de 250; el ancho depende del alto
	private Dimension calculaTamanoTorta(int numeroItems)
	{
		// Example: 40 items give y = 250 + 200 = 450 and x = 400 + 360 = 760.
		int y = 250 + numeroItems*5;
		int x = 400 + (int) (y*0.8);
		return new Dimension(x,y);
	}
	
	public void enBarras()
	{
		JFreeChart chart;

		// porcentual picks the dataset; tooltips are always generated because mouseMoved reads
		// each entity's tooltip text to find its link.
		if(porcentual)		
			chart = ChartFactory.createVerticalBarChart3D(titulo,ejeX,ejeY,categoryDatasetPorcentual,conLeyenda,true,false);
		else
			chart = ChartFactory.createVerticalBarChart3D(titulo,ejeX,ejeY,categoryDataset,conLeyenda,true,false);
		
		// The gradient runs from white to light grey over 70 pixels, and the cyclic flag repeats
		// it across the whole width.
		chart.setBackgroundPaint(new GradientPaint(0f,0f,Color.WHITE,70f,0f,new Color(211,211,211),true));
		
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setValueLabelsVisible(conValores);
		
		// Category tick labels are hidden under the bars.
		plot.getDomainAxis().setTickLabelsVisible(false);
		
		//Para crear el chart panel de un chart determinado
		if(chartPanel==null)
		{
			chartPanel = new ChartPanel(chart);
			chartPanel.addMouseListener(this);
			chartPanel.addMouseMotionListener(this);
		}
		else 
			chartPanel.setChart(chart);
		
		//Si tiene los valores en vista normal
		if(vistaNormal)
		{
			// The bar count always comes from categoryDataset, even in percentage mode; e.g. 5
			// rows by 6 columns give 30 bars, a 1050 pixel maximum draw width and a 1050x500
			// preferred size, wider than the 780 pixel frame, so the scroll pane scrolls.
			int numBarras = this.categoryDataset.getColumnCount() * this.categoryDataset.getRowCount();
			
			//Si hay mas de 20 barras-> la dimension a crecer irá siendo mayor
			if(numBarras>20)
				chartPanel.setMaximumDrawWidth(numBarras*35);
			
			//Aqui se conservan los valores minimo y maximo de la altura y el ancho
			chartPanel.setMaximumDrawHeight(400);
			chartPanel.setMinimumDrawHeight(200);
			chartPanel.setMinimumDrawWidth(200);
			
			chartPanel.setPreferredSize(calculaTamanoBarras(numBarras));
		}
		else
		{
				// In centered view a 0x0 preferred size lets the viewport size the panel to the
				// visible area, so the chart fits the window without scrolling.
				chartPanel.setPreferredSize(new Dimension(0,0));
		}
		
		scroll.setViewportView(chartPanel);
		
		// Recording the type lets the action handlers rebuild the same kind of chart after a flag
		// changes.
		this.estado = GraphBarras.BARRAS_VERTICALES;
	}
	
	public void enTorta()
	{
		JFreeChart chart;
				
		if(porcentual)
		{
			//Si tiene leyendas o no, se hace la misma grafica
			chart = ChartFactory.createPie3DChart(titulo, pieDatasetPorcentual, conLeyenda, true, false);
		}
		else
			chart = ChartFactory.createPie3DChart(titulo, pieDataset, conLeyenda, true, false);
		
		chart.setBackgroundPaint(new GradientPaint(0f,0f,Color.WHITE,70f,0f,new Color(211,211,211),true));
		
		Pie3DPlot plot = (Pie3DPlot) chart.getPlot();

		//2: etiquetas con valores, 0: sin etiquetas
		if(conValores)
			plot.setSectionLabelType(PiePlot.VALUE_LABELS);
		else
			plot.setSectionLabelType(PiePlot.NO_LABELS);
		
		//Para crear el chart panel de un chart determinado
		if(chartPanel==null)
		{
			chartPanel = new ChartPanel(chart);
			chartPanel.addMouseListener(this);
			chartPanel.addMouseMotionListener(this);
		}
		else 
			chartPanel.setChart(chart);
		
		//Con muchos items y vista normal se agranda el panel; si no, queda centrada
		int numItems = pieDataset.getItemCount();
		
		// With or without a legend the same sizing rule applies.
		if(conLeyenda)
		{
			if(numItems>20 && vistaNormal)
				chartPanel.setPreferredSize(calculaTamanoTorta(numItems));
			else
				chartPanel.setPreferredSize(new Dimension(0,0));
		}
		else
		{
			if(numItems>20 && vistaNormal)
				chartPanel.setPreferredSize(calculaTamanoTorta(numItems));
			else
				chartPanel.setPreferredSize(new Dimension(0,0));
		}
		
		scroll.setViewportView(chartPanel);
		
		// Recording the type lets the action handlers rebuild the pie chart after a flag changes.
		this.estado = GraphBarras.TORTA;
	}
	
	/**
	 * Needs chartPanel to exist, so a builder must run first; setVisible keeps that order and
	 * calls this once, while opciones is null.
	 */
	public void modificaPopup()
	{			
		JPopupMenu popup = chartPanel.getPopupMenu();
		
		opciones = new JMenu("Opciones");
		opciones.setFont(new Font(Font.DIALOG,Font.BOLD,12));
		
		barras = new JMenuItem("Grafica de barras");
		// Each action command equals its label, and actionPerformed dispatches on these exact
		// strings, so a renamed command must be renamed there too.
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
		
		opciones.add(barras);
		opciones.add(torta);
		opciones.addSeparator();
		
		opciones.add(mostrarLeyendas);
		opciones.add(retirarLeyendas);
		opciones.addSeparator();
		
		opciones.add(mostrarValores);
		opciones.add(retirarValores);
		opciones.addSeparator();
		
		// The menu lists "Ver cantidades" before "Ver porcentajes", in the reverse of the order
		// the items are created.
		opciones.add(mostrarCantidades);
		opciones.add(mostrarPorcentajes);
		opciones.addSeparator();
		
		opciones.add(verNormal);
		opciones.add(verCentrado);
		
		// With "Opciones" at index 0 and a separator at index 1, JFreeChart's own items start at
		// index 2.
		popup.add(opciones,0);
		popup.add(new JPopupMenu.Separator(),1);
		
		int tam = popup.getComponentCount();
		Font f = new Font(Font.DIALOG,Font.PLAIN,12);
		//Quita "Save as..." y el elemento que sigue a "Properties...", y cambia la fuente del resto
		for(int i=1;i<tam;i++)
		{
			Component aux = popup.getComponent(i);
			if(aux instanceof JMenuItem)
			{
				JMenuItem auxMenu = (JMenuItem) aux;
				
				if(auxMenu.getText().equals("Save as..."))
				{
					popup.remove(auxMenu);
					tam--;
					i--;
				}
				else if(auxMenu.getText().equals("Properties..."))
				{
					popup.remove(i+1);
					tam--;
				}
				
				auxMenu.setFont(f);
			}
		}
	}

	/**
	 * Every command first checks its flag, so clicking an item whose state is already active
	 * changes nothing; each flag is set before the rebuild because the builders read it.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// Switching chart type rebuilds unconditionally and swaps which of the two type items is
		// enabled.
		if(e.getActionCommand().equals("Grafica de barras"))
		{
			enBarras();
			barras.setEnabled(false);
			torta.setEnabled(true);
		}
		
		if(e.getActionCommand().equals("Grafica de torta"))
		{
			enTorta();
			torta.setEnabled(false);
			barras.setEnabled(true);
		}
		
		if(e.getActionCommand().equals("Mostrar leyendas"))
		{
			if(!conLeyenda)
			{
				mostrarLeyendas.setEnabled(false);
				retirarLeyendas.setEnabled(true);
				conLeyenda = true;
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
		
		if(e.getActionCommand().equals("Retirar leyendas"))
		{
			if(conLeyenda)
			{
				mostrarLeyendas.setEnabled(true);
				retirarLeyendas.setEnabled(false);
				conLeyenda = false;
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
		
		if(e.getActionCommand().equals("Mostrar valores"))
		{
			if(!conValores)
			{
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				conValores = true;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
					
			}
		}
		
		if(e.getActionCommand().equals("Retirar valores"))
		{
			if(conValores)
			{
				mostrarValores.setEnabled(true);
				retirarValores.setEnabled(false);
				conValores = false;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}			
			}
		}
		
		if(e.getActionCommand().equals("Ver porcentajes"))
		{
			if(!porcentual)
			{
				mostrarPorcentajes.setEnabled(false);
				mostrarCantidades.setEnabled(true);
				
				//Por defecto presenta los valores para el porcentaje
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				porcentual = true;
				conValores = true;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
		
		if(e.getActionCommand().equals("Ver cantidades"))
		{
			if(porcentual)
			{
				mostrarPorcentajes.setEnabled(true);
				mostrarCantidades.setEnabled(false);

				// Going back to quantities also turns value labels on and updates the value items
				// to match, just as switching to percentages does.
				mostrarValores.setEnabled(false);
				retirarValores.setEnabled(true);
				
				porcentual = false;
				conValores = true;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
		
		if(e.getActionCommand().equals("Vista normal"))
		{
			if(!vistaNormal)
			{
				verNormal.setEnabled(false);
				verCentrado.setEnabled(true);
				vistaNormal = true;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
		
		if(e.getActionCommand().equals("Vista centrada"))
		{
			if(vistaNormal)
			{
				verNormal.setEnabled(true);
				verCentrado.setEnabled(false);
				vistaNormal = false;
				
				switch(estado)
				{
					case GraphBarras.BARRAS_VERTICALES: enBarras(); break;
					case GraphBarras.TORTA: enTorta(); break;
				}
			}
		}
			
	}

	/**
	 * The empty handlers satisfy the listener interfaces; only mouseMoved and mouseExited act.
	 */
	public void mouseClicked(MouseEvent e) 
	{
	}

	/**
	 * Adds the scroll pane to the content pane, as the constructor already does.
	 */
	public void ponePanel()
	{
			getContentPane().add(scroll);
		
	}

	public void mouseExited(MouseEvent e) {
		
		// Resets the cursor so a hand cursor does not stay after the pointer leaves the panel.
		this.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
		
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) 
	{
		// The coordinates are panel-relative, which matches because this listener is registered on
		// chartPanel.
		this.chartEntity = this.chartPanel.getEntityForPoint(e.getX(),e.getY());
		
		if(chartEntity!=null)
		{
			
			//La clave del enlace es el texto del tooltip antes del '='
			StringTokenizer token = new StringTokenizer(chartEntity.getToolTipText(),"=");
			String clave = token.nextToken();
			
			// Only the presence of a Links entry matters here: it shows the hand cursor on the
			// frame, otherwise the default cursor is set.
			Links enlaceTarget = (Links) this.enlaces.get(clave);
			
			if(enlaceTarget!=null)
				this.setCursor( new Cursor(Cursor.HAND_CURSOR));
			else
				this.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
			
		}
		else
			this.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));
		
		
	}

}
