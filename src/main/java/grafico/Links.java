/*
 * Holds a URL string and a target frame name, the pair GraphBarras stores per caption and passes
 * to showDocument on a click.
 */
package grafico;

public class Links {

	private String link;
	private String target;

	public Links() {
		this(null, null);
	}
	
	public Links(String link, String target) {
		this.link = link;
		this.target = target;
	}

	public String getLink() {
		return link;
	}
	
	public String getTarget() {
		return target;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
}
