/*
 * Holds one command parameter as text, optionally paired with an image file path and a loaded
 * image, and classifies it. A non-null filepath makes it an image. Text ending in .csv makes it
 * data. Text ending in .txt that is not a web address or HTML makes it a script. Anything else
 * with no filepath is plain text. toString shows the text, falling back to the path.
 */
package dravotra;

import java.awt.image.BufferedImage;

/**
 * Class for storage of a command parameter item (text) as well as for storage
 * of a visual representation (filepath + image) of text with graphic contents.
 * 
 */
public class CommandParameterItem {

	private String commandParameter = null;

	private BufferedImage image = null;
	private String filepath = null;

	public CommandParameterItem(String commandParameter) {
		this.commandParameter = commandParameter;
	}

	public CommandParameterItem(String commandParameter, String filepath, BufferedImage image) {
		this.commandParameter = commandParameter;
		this.filepath = filepath;
		this.image = image;
	}

	public String getCommandParameter() {
		return commandParameter;
	}

	public void setCommandParameter(String commandParameter) {
		this.commandParameter = commandParameter;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	@Override
	public String toString() {
		if (commandParameter != null) {
			return commandParameter;
		} else {
			return filepath;
		}
	}

	public boolean isText() {
		// Also true when both commandParameter and filepath are null.
		if (!isScript() && !isData() && filepath == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isImage() {
		if (filepath != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isScript() {
		if (isImage()) {
			return false;
		}
		if (commandParameter == null) {
			return false;
		}
		if (isData()) {
			return false;
		}
		if (commandParameter.toLowerCase().startsWith("http:")) {
			return false;
		}
		if (commandParameter.toLowerCase().startsWith("www.")) {
			return false;
		}
		if (commandParameter.toLowerCase().startsWith("<html>")) {
			return false;
		}
		return commandParameter.toLowerCase().endsWith(".txt");
	}

	public boolean isData() {
		if (commandParameter == null) {
			return false;
		}
		return commandParameter.toLowerCase().endsWith(".csv");
	}

	public boolean isComment() {
		// Has no null guard, unlike the other checks, so it throws NullPointerException on an item
		// holding only a filepath.
		return commandParameter.startsWith("//");
	}

	public String getComment() {
		// Assumes isComment is true: "//  run later " gives "run later".
		return commandParameter.substring(2).trim();
	}

}
