/*
 * A SAX handler that fills five lists, each in document order, from the elements it recognises,
 * and ignores any other element. A program element creates a Program, appends it at once, and
 * directs up to six following block elements into that program's day fields; its closing tag
 * detaches it. Callers run a parse with this handler and then read the getters, which hand out the
 * same lists it filled.
 */
package com.tallelix.blaumount.utils;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.tallelix.blaumount.programs.Program;
import com.tallelix.blaumount.utils.dbentities.Scene;
import com.tallelix.blaumount.utils.dbentities.Sensor;
import com.tallelix.blaumount.utils.dbentities.Zone;

/**
 * Reads the installation that another phone sends (CloningManager.cloneInfoFromAnotherApp):
 * <pre>
 * &lt;installation&gt;
 *   &lt;zone code="1" name="Kitchen"/&gt;
 *   &lt;zoneLoad code="1" name="Garden"/&gt;
 *   &lt;scene number="1" name="Evening"/&gt;
 *   &lt;sensor type="211" zone="1" name="Hall"/&gt;
 *   &lt;program zone="1" status="1" day="0"&gt;
 *     &lt;block command="1" init="700" finish="900"/&gt;   (six of them)
 *   &lt;/program&gt;
 * &lt;/installation&gt;
 * </pre>
 */
public class ParseXMLHandler extends DefaultHandler {

	/**
	 * The lists are created once and never cleared, so a second parse with the same handler adds
	 * to the first one's results.
	 */
	private final LinkedList<Zone> zones = new LinkedList<Zone>();
	private final LinkedList<Zone> zoneLoads = new LinkedList<Zone>();
	private final LinkedList<Scene> generalScenes = new LinkedList<Scene>();
	private final LinkedList<Sensor> sensors = new LinkedList<Sensor>();
	private final LinkedList<Program> heatingPrograms = new LinkedList<Program>();
	/**
	 * program is the one receiving blocks and is null outside a program element; block counts the
	 * blocks it has filled, 0 to 6.
	 */
	private Program program;
	private int block;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Falls back to qName because a parser that is not namespace-aware may pass an empty
		// localName.
		String tag = (localName == null || localName.length() == 0) ? qName : localName;
		try {
			if (tag.equals("zone")) {
				zones.add(new Zone(number(atts, "code"), atts.getValue("name")));
			} else if (tag.equals("zoneLoad")) {
				zoneLoads.add(new Zone(number(atts, "code"), atts.getValue("name")));
			} else if (tag.equals("scene")) {
				generalScenes.add(new Scene(number(atts, "number"), atts.getValue("name")));
			} else if (tag.equals("sensor")) {
				// The sensor's zone carries only its code, with a null name.
				Zone zone = new Zone(number(atts, "zone"), null);
				sensors.add(new Sensor(number(atts, "type"), zone, atts.getValue("name")));
			} else if (tag.equals("program")) {
				program = new Program();
				program.associatedZone = number(atts, "zone");
				program.status = number(atts, "status");
				program.programDay.day = number(atts, "day");
				// Restarting at 0 gives each program its own six blocks.
				block = 0;
				heatingPrograms.add(program);
			} else if (tag.equals("block") && program != null && block < 6) {
				block++;
				Class<?> day = Program.ProgramDay.class;
				// The third block, for instance, sets block3Command, block3Init and block3Finish;
				// the fields must stay public and keep this naming pattern for getField to find
				// them.
				day.getField("block" + block + "Command").setInt(program.programDay, number(atts, "command"));
				day.getField("block" + block + "Init").setInt(program.programDay, number(atts, "init"));
				day.getField("block" + block + "Finish").setInt(program.programDay, number(atts, "finish"));
			}
		} catch (NumberFormatException e) {
			// The tag goes into the message, e.g. "Bad number in <zone>".
			throw new SAXException("Bad number in <" + tag + ">", e);
		} catch (ReflectiveOperationException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = (localName == null || localName.length() == 0) ? qName : localName;
		// Without this, a block after </program> would still land in the previous program.
		if (tag.equals("program"))
			program = null;
	}

	private static int number(Attributes atts, String name) {
		// A missing attribute gives null, and Integer.parseInt(null) throws NumberFormatException,
		// which startElement turns into a SAXException.
		return Integer.parseInt(atts.getValue(name));
	}

	public LinkedList<Zone> getZonesArray() {
		return zones;
	}

	public LinkedList<Zone> getZoneLoadsArray() {
		return zoneLoads;
	}

	public LinkedList<Scene> getGeneralScenesArray() {
		return generalScenes;
	}

	public LinkedList<Sensor> getSensorsArray() {
		return sensors;
	}

	public LinkedList<Program> getHeatingProgramsArray() {
		return heatingPrograms;
	}
}
