package com.tallelix.blaumount;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.blaumount.comms.UDPConnection;
import com.tallelix.blaumount.programs.Program;
import com.tallelix.blaumount.utils.Constants;
import com.tallelix.blaumount.utils.DirectMessage;
import com.tallelix.blaumount.utils.ParseXMLHandler;
import com.tallelix.blaumount.utils.Prefs;
import com.tallelix.blaumount.utils.dbentities.Camera;
import com.tallelix.blaumount.utils.dbentities.Scene;
import com.tallelix.blaumount.utils.dbentities.Sensor;
import com.tallelix.blaumount.utils.dbentities.Zone;

import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class is used for cloning general information from blaubox and stores it in the database.
 */

public class CloningManager {
	
	static final int MAX_OPS = 45;
	
	private int tempSyncID;
	
	Context context;
	private NexhoApplication application;
	private String LOG_TAG = "CloningManager";
	private Cursor mCursor;
	
	private String[] general = new String[] {};
	private String[] zones = new String[] {};
	private String[] tempModules = new String[] {};
	private String[] lightModules = new String[] {};
	private String[] blindModules = new String[] {};
	private String[] psdataModules = new String[] {};
	private String[] globalProgsVal = new String[] {};
	private String[] zoneLoads = new String[] {};
	private String[] moduleLoads = new String[] {};
	private String[] presenceModules = new String[] {};
	private String[] floodModules = new String[] {};
	private String[] fireModules = new String[] {};
	private String[] gasModules = new String[] {};
	private String[] generic1 = new String[] {};
	private String[] generic2 = new String[] {};
	private String[] generic3 = new String[] {};
	private String[] generic4 = new String[] {};
	private String[] generic5 = new String[] {};
	private String[] generic6 = new String[] {};
	private List<String> ipCameras = new ArrayList<String>();
	private List<String> cameraZones = new ArrayList<String>();
	
	
	public CloningManager(final Context context, final NexhoApplication app) {
		this.context = context;
		this.application = app;
	}
	
	/**
	 * Method for getting general information from blaubox and storing it in the database.
	 * This method must be called from a background thread.
	 * 
	 * @return the result code of the operation
	 */
	public Constants.ServerRespCode cloneInfo(final Handler handler) {
		int currentOP = 1;
		boolean resetSysRequired = false;
		boolean updateVideoPort = false;
		boolean rotateServer = false;
		final UDPConnection connection = application.getConnection();
		final DataBaseHelper helper = application.getDbHelper();
		String infoToSend;
		String server = "0";
		String recvd = null;
		
		while (currentOP <= MAX_OPS) {
			infoToSend = "OPS" + String.valueOf(currentOP);
			recvd = connection.sendDataAndRcvResp(infoToSend + "/", 3, 5000);
			
			if (recvd == null)
				return Constants.ServerRespCode.CONN_ERR; // Error de conexión
			
			switch (currentOP) {
			case 1:
				if (recvd.startsWith("OPOK,OPS1")) {											// Empieza la respuesta por "OPOK,OPS1" ?
					recvd = recvd.substring("OPOK".length() + infoToSend.length() + 1);		// Eliminamos la cabecera de la respuesta y la primera coma
					setGeneral(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 2:
				if (recvd.startsWith("OPOK,OPS2")) {											// Empieza la respuesta por "OPOK,OPS2" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de zonas ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setZones(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 3:
				if (recvd.startsWith("OPOK,OPS3")) {											// Empieza la respuesta por "OPOK,OPS3" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de módulos/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setTempModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 4:
				if (recvd.startsWith("OPOK,OPS4")) {											// Empieza la respuesta por "OPOK,OPS4" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de módulos de luz/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setLightModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 5:
				if (recvd.startsWith("OPOK,OPS5")) {											// Empieza la respuesta por "OPOK,OPS5" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de módulos de persianas/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setBlindModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 6:
				if (recvd.startsWith("OPOK,OPS6")) {											// Empieza la respuesta por "OPOK,OPS6" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de puntos de luz/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setZoneLoads(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 7:
				if (recvd.startsWith("OPOK,OPS7")) {											// Empieza la respuesta por "OPOK,OPS7" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de módulos de puntos de luz/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setModuleLoads(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 8:
				if (recvd.startsWith("OPOK,OPS8")) {											// Empieza la respuesta por "OPOK,OPS8" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de presencia/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setPresenceModules(recvd.split(","));										// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 9:
				if (recvd.startsWith("OPOK,OPS9")) {											// Empieza la respuesta por "OPOK,OPS9" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores de inundación/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setFloodModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor	
				break;
				
			case 10:
				if (recvd.startsWith("OPOK,OPS10")) {											// Empieza la respuesta por "OPOK,OPS10" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores de fuego/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setFireModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 11:
				if (recvd.startsWith("OPOK,OPS11")) {											// Empieza la respuesta por "OPOK,OPS11" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores de gas/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGasModules(recvd.split(","));											// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 12:
				if (recvd.startsWith("OPOK,OPS12")) {											// Empieza la respuesta por "OPOK,OPS12" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 1/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric1(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 13:
				if (recvd.startsWith("OPOK,OPS13")) {											// Empieza la respuesta por "OPOK,OPS13" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 2/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric2(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 14:
				if (recvd.startsWith("OPOK,OPS14")) {											// Empieza la respuesta por "OPOK,OPS14" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 3/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric3(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 15:
				if (recvd.startsWith("OPOK,OPS15")) {											// Empieza la respuesta por "OPOK,OPS15" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 4/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric4(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 16:
				if (recvd.startsWith("OPOK,OPS16")) {											// Empieza la respuesta por "OPOK,OPS16" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 5/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric5(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 17:
				if (recvd.startsWith("OPOK,OPS17")) {											// Empieza la respuesta por "OPOK,OPS17" ?
					if (recvd.split(",").length > 2) {											// Vienen datos del número de sensores genericos 6/zona por zona ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGeneric6(recvd.split(","));												// Separamos los campos por las comas y los almacenamos
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			/* AQUI EMPIEZAN LAS ESCENAS	--- SCENE  ***********************************************
			 * Los datos de cada escena empiezan en la posición 2 de la respuesta, en grupos de 3 campos
			 */
			
			case 18: // Esta escena se crea si hay datos de alguna zona. Si no hay, se borra.
				if (recvd.startsWith("OPOK,OPS18")) {											// Empieza la respuesta por "OPOK,OPS18" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena de presencia ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						application.getDb().delete("SceneItem", null, null);
						application.getDb().delete("SceneItemLoad", null, null);
					
						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(211);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.sensor_presence));
									valuesAux.put("sceneType", 211);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=211", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 19: // Escena de inundación. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS19")) {											// Empieza la respuesta por "OPOK,OPS19" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena de inundación ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(212);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.sensor_flooding));
									valuesAux.put("sceneType", 212);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=212", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor	
				break;
				
			case 20: // Escena de incendio. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS20")) {											// Empieza la respuesta por "OPOK,OPS20" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena de incendio ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(213);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.sensor_fire));
									valuesAux.put("sceneType", 213);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=213", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 21: // Escena de gas. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS21")) {											// Empieza la respuesta por "OPOK,OPS21" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena de gas ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(214);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.sensor_gas));
									valuesAux.put("sceneType", 214);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=214", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 22: // Escena genérica 1. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS22")) {											// Empieza la respuesta por "OPOK,OPS22" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 1 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(225);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec1));
									valuesAux.put("sceneType", 225);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=225", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 23: // Escena genérica 2. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS23")) {											// Empieza la respuesta por "OPOK,OPS23" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 2 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);

							if (idZ != 0) { 
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(226);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec2));
									valuesAux.put("sceneType", 226);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=226", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 24: // Escena genérica 3. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS24")) {											// Empieza la respuesta por "OPOK,OPS24" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 3 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
						
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(227);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec3));
									valuesAux.put("sceneType", 227);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=227", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 25: // Escena genérica 4. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS25")) {											// Empieza la respuesta por "OPOK,OPS25" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 4 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(228);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec4));
									valuesAux.put("sceneType", 228);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=228", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 26: // Escena genérica 5. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS26")) {											// Empieza la respuesta por "OPOK,OPS26" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 5 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(229);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec5));
									valuesAux.put("sceneType", 229);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=229", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 27: // Escena genérica 6. Si no hay datos de ninguna zona, se borra.
				if (recvd.startsWith("OPOK,OPS27")) {											// Empieza la respuesta por "OPOK,OPS27" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena genérica 6 ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						long idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = helper.sceneAlreadyExists(230);
								if (idScene < 1) {
									valuesAux.put("name", application.getString(R.string.scene_generec6));
									valuesAux.put("sceneType", 230);
									idScene = application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=230", null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			/* ESCENAS GENERALES (1 a 10) */
			case 28:
				if (recvd.startsWith("OPOK,OPS28")) {											// Empieza la respuesta por "OPOK,OPS28" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;
								
								idScene = generalSceneAlreadyExists(1);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 1);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(1), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;

			case 29:
				if (recvd.startsWith("OPOK,OPS29")) {											// Empieza la respuesta por "OPOK,OPS29" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(2);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 2);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(2), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 30:
				if (recvd.startsWith("OPOK,OPS30")) {											// Empieza la respuesta por "OPOK,OPS30" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(3);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 3);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(3), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 31:
				if (recvd.startsWith("OPOK,OPS31")) {											// Empieza la respuesta por "OPOK,OPS31" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;
								
								idScene = generalSceneAlreadyExists(4);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 4);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(4), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 32:
				if (recvd.startsWith("OPOK,OPS32")) {											// Empieza la respuesta por "OPOK,OPS32" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;
								
								idScene = generalSceneAlreadyExists(5);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 5);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(5), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 33:
				if (recvd.startsWith("OPOK,OPS33")) {											// Empieza la respuesta por "OPOK,OPS33" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(6);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 6);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(6), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 34:
				if (recvd.startsWith("OPOK,OPS34")) {											// Empieza la respuesta por "OPOK,OPS34" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(7);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 7);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(7), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 35:
				if (recvd.startsWith("OPOK,OPS35")) {											// Empieza la respuesta por "OPOK,OPS35" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(8);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 8);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(8), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 36:
				if (recvd.startsWith("OPOK,OPS36")) {											// Empieza la respuesta por "OPOK,OPS36" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(9);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 9);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(9), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
			case 37:
				if (recvd.startsWith("OPOK,OPS37")) {											// Empieza la respuesta por "OPOK,OPS37" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de la escena general ?
						String[] zonesCounts = recvd.split(",");										// Separamos los campos por las comas

						if (zonesCounts.length != 98)
							return Constants.ServerRespCode.OPER;

						int idScene;
						ContentValues valuesAux = new ContentValues();
						boolean pushSceneToBBOX = false;
						for (int i = 2; i < 98; i+=3) {
							int idZ = Integer.parseInt(zonesCounts[i]);
	
							if (idZ != 0) {
								pushSceneToBBOX = true;

								idScene = generalSceneAlreadyExists(10);
								if (idScene < 1) {
									valuesAux.put("identifierGeneralScene", 10);
									valuesAux.put("name", application.getString(R.string.general));
									valuesAux.put("sceneType", 0);
									idScene = (int) application.getDb().insert("Scene", null, valuesAux);

									if (idScene < 0)
										return Constants.ServerRespCode.APP_ERROR;
								}

								valuesAux.clear();
								if (i < 24) { // Módulos de temperatura
									valuesAux.put("moduleType", 199);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else if (i < 48) { // Cargas
									valuesAux.put("moduleType", 200);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItemLoad", null, valuesAux);
									
									valuesAux.clear();
								}
								else if (i < 72) { // Módulos de luz
									valuesAux.put("moduleType", 201);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
								else { // Persianas
									valuesAux.put("moduleType", 202);
									valuesAux.put("value", Integer.parseInt(zonesCounts[i + 2]));
									valuesAux.put("associatedScene", idScene);
									valuesAux.put("associatedZone", idZ);

									application.getDb().insert("SceneItem", null, valuesAux);
									valuesAux.clear();
								}
							}
						}

						if (!pushSceneToBBOX)
							application.getDb().delete("Scene", "sceneType=" + String.valueOf(0) + " AND " +
													   "identifierGeneralScene=" + String.valueOf(10), null);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			/*	AQUI EMPIEZAN LOS DATOS DE LOS REMOTOS
			 */
				
			case 38: // Datos de configuracion de red y control remoto
				if (recvd.startsWith("OPOK,OPS38")) {											// Empieza la respuesta por "OPOK,OPS38" ?
					String [] rem = recvd.split(",");
					if (rem.length > 35) {

						String mainUrl = rem[2]+ "." +rem[3]+ "." +rem[4]+ "." +rem[5];
						String mainGateway = rem[6]+ "." +rem[7]+ "." +rem[8]+ "." +rem[9];
						String mainMask = rem[10]+ "." +rem[11]+ "." +rem[12]+ "." +rem[13];

						try {
							ContentValues values = new ContentValues();
							values.put("mainUrl", mainUrl);
							values.put("mainGateway", mainGateway);
							values.put("mainMask", mainMask);
							application.getDb().update("General", values, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}

						String serverAddress = rem[30]+ "." +rem[31]+ "." +rem[32]+ "." +rem[33];
						if (!serverAddress.equals("203.0.113.10")) {
							// Configuramos en la instalación la dirección del servidor remoto
							String[] serverAddressSplit = ipToArray("203.0.113.10");
							
							infoToSend = "OPW3877,3881," + serverAddressSplit[0] + "," + serverAddressSplit[1] + ","
									+ serverAddressSplit[2] + "," + serverAddressSplit[3];
							
							recvd = connection.sendDataAndRcvResp(infoToSend + "/", 3, 5000);
							
							if (recvd == null)
								return Constants.ServerRespCode.CONN_ERR; // Error de conexión
							
							if (!recvd.startsWith("OPOK"))
								return Constants.ServerRespCode.CONN_ERR; //Error de conexion
							
							PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 2).commit();
							recvd = connection.sendDataAndRcvResp("OPMW3898,1/", 3, 5000);
							if (recvd == null)
								return Constants.ServerRespCode.CONN_ERR; // Error de conexión
						}else{
							PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 2).commit();
						}
					}
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 39: // Direcciones de las camaras IP (primera parte)
				if (recvd.startsWith("OPOK,OPS39")) {											// Empieza la respuesta por "OPOK,OPS39" ?
					if (recvd.split(",").length > 2) {											// Cogemos las IPs de las camaras obtenidas
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setIpCameras(new ArrayList<String>(Arrays.asList(recvd.split(","))));		// Separamos los campos por las comas y los almacenamos
						
						updateVideoPort = true;
					}
					if (recvd.split(",").length < 120) {	// No hay segunda parte: saltamos la OPS40
						currentOP++;
						handler.sendEmptyMessage(26);
					}
				} else {
					currentOP += 3;	// Saltamos las 3 OPS siguientes
				}
				handler.sendEmptyMessage(26);
				break;
				
			case 40: // Direcciones de las camaras IP (segunda parte)
				if (recvd.startsWith("OPOK,OPS40")) {											// Empieza la respuesta por "OPOK,OPS40" ?
					if (recvd.split(",").length > 2) {											// Cogemos las IPs de las camaras obtenidas
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						String[] subLine = recvd.split(",");
						ipCameras.addAll(Arrays.asList(subLine));
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 41: // Zonas de las camaras IP (primera parte)
				if (recvd.startsWith("OPOK,OPS41")) {											// Empieza la respuesta por "OPOK,OPS41" ?
					if (recvd.split(",").length > 2) {											// Cogemos las zonas de las camaras obtenidas
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setCameraZones(new ArrayList<String>(Arrays.asList(recvd.split(","))));	// Separamos los campos por las comas y los almacenamos
					} else {
						handler.sendEmptyMessage(26);
					}
					
					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 42: // Zonas de las camaras IP (segunda parte) y actualización de las camaras
				if (recvd.startsWith("OPOK,OPS42")) {											// Empieza la respuesta por "OPOK,OPS42" ?
					if (recvd.split(",").length > 2) {											// Cogemos las zonas de las camaras obtenidas
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						String[] subLine = recvd.split(",");
						cameraZones.addAll(Arrays.asList(subLine));
					}

					if (ipCameras.size() != cameraZones.size()) {
						return Constants.ServerRespCode.OPER;
					}

					// Borrar camaras ip si ya no estan asociadas a una zona
					//-----------------------------------------------------
					
					List<Camera> cams = helper.getAllCameras();

					String davIP = Camera.get3FirstIPFields(helper.getNexhoNTIpAddress());
					davIP += (".");
					for (int i = 0; i < ipCameras.size(); i++) {
						String ipCam = davIP + ipCameras.get(i);
						int ipZone = Integer.parseInt(cameraZones.get(i));
						
						if (ipZone == 0) {	// NO hay camaras
							helper.deleteCamera(ipCam);
						} else {							
							if (!helper.cameraExists(ipCam, ipZone)) {	// Si la camara no esta en la app se crea
								try {
									int stndPort = Camera.BASE_PORT+Integer.parseInt(ipCameras.get(i));
									String stndName = application.getString(R.string.camera_name_unknown);
									String stndPwd = Camera.DEFAULT_PWD;
									String camZStr = "Z" + ipZone;
									Zone camZ = new Zone(ipZone, camZStr);
									helper.insert(new Camera(0L, null, ipCam, 0, stndName, stndPwd, stndPort, 0, null, null, camZ));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// Ahora eliminar las que esten en la DB y que no esten en el BBOX
					for (Camera cam : cams) {
						boolean found = false;
						for (int i = 0; i < ipCameras.size(); i++) {
							String ipCam = ipCameras.get(i);
							String ipZoneStr = cameraZones.get(i);
							
							if (cam.getIpAddress().equals(davIP + ipCam) && (cam.getAssociatedZone().getCode() == Integer.parseInt(ipZoneStr))) {
								found = true;
								break;
							}
						}
						
						if (!found) {
							helper.delete(cam);
						}
					}

					handler.sendEmptyMessage(26);
				} else
					return Constants.ServerRespCode.OPER; // Error en la operativa del servidor
				break;
				
			case 43: // Obtencion del nodeserver que tenemos configurado
				int nodeServerToUse = 0;
				if (recvd.startsWith("OPER")) {	// Consultamos la dirección del servidor en uso
					recvd = connection.sendDataAndRcvResp("OPMR4417/", 3, 5000);
					if (recvd == null || !recvd.startsWith("OPOK"))
						return Constants.ServerRespCode.CONN_ERR; // Error de conexión
					
					String[] rem = recvd.split(",");
					if (!rem[1].equals("37")) {
						resetSysRequired = true;
						rotateServer = true;
					}
				} else if (recvd.startsWith("OPOK,OPS43,")) {
					String[] rem = recvd.split(",");
					String serverFlag = rem[6];

					String mainURL = rem[7]+ "." +rem[8]+ "." +rem[9]+ "." +rem[10];
					if (mainURL.equals("203.0.113.20")) {
						if ("1".equals(serverFlag))
							nodeServerToUse = 1;
					} else {
						resetSysRequired = true;
						rotateServer = true;
					}
				}
				
				try {
					ContentValues values = new ContentValues();
					values.put("nodeServerToUse", nodeServerToUse);
					application.getDb().update("General", values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					return Constants.ServerRespCode.OPER;
				}
				
				if (rotateServer) {
					// Cambiamos los servidores nodo configurados en la instalación
					String newNodeServer = "203.0.113.20".replace('.', ',');
					String rotateCommand = "OPW4416,4429," + server + "," + newNodeServer + ",40,3," + "203.0.113.30".replace('.', ',') + ",40,3/";
					
					recvd = connection.sendDataAndRcvResp(rotateCommand, 3, 5000);
					if (recvd == null)
						return Constants.ServerRespCode.CONN_ERR; // Error de conexión
					
					if (!recvd.startsWith("OPOK"))
						return Constants.ServerRespCode.CONN_ERR; //Error de conexion
				}
				
				handler.sendEmptyMessage(26);
				
				break;
				
				
			case 44: // Tipo de motor de las persianas por zona
				boolean nextIfBlind = false;
				if (recvd.startsWith("OPOK,OPS44")) {											// Empieza la respuesta por "OPOK,OPS44" ?
					if (recvd.split(",").length > 2) {											// Cogemos el bit del motor que tenemos por zona
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setPSdataModules(recvd.split(","));									// Separamos los campos por las comas y los almacenamos
						nextIfBlind = true;
					}
				}
				if (!nextIfBlind) {
					if (blindModules != null) {
						psdataModules = Collections.nCopies(blindModules.length, "0").toArray(new String[] {});
					}
				}

				handler.sendEmptyMessage(26);
				
				break;
				
				/* AQUI EMPIEZAN LOS GLOBAL PROGRAMS  --- Global Progs  ***********************************************
				 */
				
			case 45:
				nextIfBlind = false;
				if (recvd.startsWith("OPOK,OPS45")) {											// Empieza la respuesta por "OPOK,OPS45" ?
					if (recvd.split(",").length > 2) {											// Vienen datos de los global programs ?
						recvd = recvd.substring("OPOK".length() + infoToSend.length() + 2);		// Eliminamos la cabecera de la respuesta y la segunda coma
						setGlobalProgs(recvd.split(","));
						nextIfBlind = true;
					}
				}
				if (!nextIfBlind) {
					this.globalProgsVal = Collections.nCopies(96, "0").toArray(new String[] {});
				}
				
				handler.sendEmptyMessage(26);
				
				break;
			}
			currentOP++;
		} //Fin While
		
		
		if (updateVideoPort) {
			recvd = application.getConnection().sendDataAndRcvResp("OPMR4388/", 3, 5000);
			if (recvd == null)
				return Constants.ServerRespCode.CONN_ERR; // Error de conexión
			
			if (recvd.startsWith("OPOK")) {
				String port1 = recvd.substring("OPOK".length() + 1);
				
				recvd = application.getConnection().sendDataAndRcvResp("OPMR4389/", 3, 5000);
				if (recvd == null)
					return Constants.ServerRespCode.CONN_ERR; // Error de conexión
				
				if (recvd.startsWith("OPOK")) {
					String port2 = recvd.substring("OPOK".length() + 1);
					port1 += port2;
			
					try {
						int serverCamPort = Integer.parseInt(port1);
						SharedPreferences.Editor editor = Prefs.get(application).edit();
						editor.putInt("camera_ftp_port", serverCamPort);
						editor.commit();
					} catch(NumberFormatException e) {
						e.printStackTrace();
						return Constants.ServerRespCode.OPER;
					}
				}
				else
					return Constants.ServerRespCode.OPER; 
			}
			else
				return Constants.ServerRespCode.OPER; 
		}
		
		
		if (!setCurrentStatus())
			return Constants.ServerRespCode.APP_ERROR; // Error en la base de datos
		
		try {
			ContentValues before = new ContentValues();

			if (resetSysRequired) {
				tempSyncID++;
			}
			before.put("synchronizationID", tempSyncID);
			application.getDb().update("General", before, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (resetSysRequired) {
			recvd = connection.sendDataAndRcvResp("OPNE/", 3, 5000);
			
			if (recvd != null) {
				if (recvd.startsWith("OPOK"))
					return Constants.ServerRespCode.SHOW_ALERTBOX;
			}
			return Constants.ServerRespCode.CONN_ERR;
		}
		
		return Constants.ServerRespCode.OK; // Todo correcto
	}
	
	
	private String[] ipToArray(String mainURI) {
		InetAddress addressGW = null;
		try {
			addressGW = InetAddress.getByName(mainURI);
		} catch (UnknownHostException e3) {
			e3.printStackTrace();
		}
		
		byte[] ipAddressMainGW = addressGW.getAddress();

		String ip1Uri = "";
		String ip2Uri = "";
		String ip3Uri = "";
		String ip4Uri = "";
		
		ip1Uri = Integer.toString(ipAddressMainGW[0] & 0xFF);
		ip2Uri = Integer.toString(ipAddressMainGW[1] & 0xFF);
		ip3Uri = Integer.toString(ipAddressMainGW[2] & 0xFF);
		ip4Uri = Integer.toString(ipAddressMainGW[3] & 0xFF);
		
		return new String[] { ip1Uri, ip2Uri, ip3Uri, ip4Uri};
	}
	
	
	/**
	 * Receives the installation information sent by another app over UDP and
	 * stores it in the database.
	 * This method must be called from a background thread.
	 * 
	 * @return the result code of the operation
	 */
	public Constants.ServerRespCode cloneInfoFromAnotherApp()
	{
		DatagramSocket serverSocket = null;
		String xmlString = "";
		
		try {
			/* Configuramos el datagram socket para recibir la información:
			 * 		> Indicamos el puerto
			 * 		> Indicamos la longitud máxima de cada datagram recibido
			 */
			byte[] receiveData = new byte[1500];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			serverSocket = new DatagramSocket(6654);
			serverSocket.setSoTimeout(45 * 1000); // Configuramos el SO_TIMEOUT para la recepción de fragmentos
			
			
			// PASO 1: Recibir los fragmentos, con el formato ",,<secuencia>,<total>,,<datos>"
			boolean firstPacket = true;
			int numFragments = -1;
			int numFragmentsReceived = -1;
			while (true) {
				if (!firstPacket) {
					serverSocket.setSoTimeout(5 * 1000); // Reconfiguramos el SO_TIMEOUT para la recepción de fragmentos
				}
				
				serverSocket.receive(receivePacket);
				String[] chunk = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8").split(",", 6);
				if (chunk.length <= 5 || !chunk[0].equals("") || !chunk[1].equals("") || !chunk[4].equals(""))
					return Constants.ServerRespCode.ER;
				
				int sequenceNumber = Integer.parseInt(chunk[2]);
				
				if ((sequenceNumber == 0) && (numFragments == -1)) {
					numFragments = Integer.parseInt(chunk[3]);
					numFragmentsReceived = sequenceNumber;
					xmlString = chunk[5];
				} else if ((sequenceNumber > numFragmentsReceived) && (sequenceNumber == (numFragmentsReceived+1))) {
					xmlString += chunk[5];
					numFragmentsReceived = sequenceNumber;
				}
				
				if ((numFragments != -1) && (numFragments <= numFragmentsReceived))
					break;
				
				firstPacket = false;
			}
			
			// PASO 2: Enviar ACK
			String ackString = "ACK"; // Cadena que debe recibir el emisor para saber que hemos recibido toda la información

			try {
				String serverAddress = null;
				UDPConnection tmpConnection = new UDPConnection(Prefs.getIdu(context), application.getNodeServerInUse(), 6654,
						(serverAddress = receivePacket.getAddress().getHostAddress()), UDPConnection.ConnType.LAN);
				tmpConnection.sendDatagram(ackString);
			} catch (Exception e) {
				Log.e(LOG_TAG, "WantToReceiveTask", e);
			}
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Los datos recibidos no son de confianza: no resolvemos entidades externas
	        try {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	        	Log.w(LOG_TAG, "No se pueden desactivar las entidades externas", e);
	        }
	        ParseXMLHandler parseXML = new ParseXMLHandler();
	        xr.setContentHandler(parseXML);
	        xr.parse(new InputSource(new StringReader(xmlString)));
	        
	        // Obtenemos la información devuelta por el objeto parseXML
	        LinkedList<Zone> zones = parseXML.getZonesArray();
	        LinkedList<Zone> zoneLoads = parseXML.getZoneLoadsArray();
	        LinkedList<Scene> generalScenes = parseXML.getGeneralScenesArray();
	        LinkedList<Sensor> sensors = parseXML.getSensorsArray();
	        LinkedList<Program> heatingPrograms = parseXML.getHeatingProgramsArray();
	        
	        // PASO 3: Actualizar la información en la base de datos
	        ContentValues valuesAux = new ContentValues();
	        
	        // PASO 3.1: Actualizar los nombres de las zonas
	        for (Zone zone : zones) {
	        	valuesAux.put("name", zone.getName());
	        	application.getDb().update("Zone", valuesAux, "identifier=?",
	        			new String[] { String.valueOf(zone.getCode()) });
	        	
	        	valuesAux.clear();
	        }
	        
	        // PASO 3.2: Actualizar los nombres de las zonas de las cargas
	        for (Zone zone : zoneLoads) {
	        	valuesAux.put("name", zone.getName());
	        	application.getDb().update("ZoneLoad", valuesAux, "identifier=?",
	        			new String[] { String.valueOf(zone.getCode()) });
	        	
	        	valuesAux.clear();
	        }
	        
	        // PASO 3.3: Actualizar los nombres de las escenas generales
	        for (Scene scene : generalScenes) {
	        	valuesAux.put("name", scene.getName());
	        	application.getDb().update("Scene", valuesAux, "identifierGeneralScene=?",
	        			new String[] { String.valueOf(scene.getIdGeneralScene()) });
	        	
	        	valuesAux.clear();
	        }
	        
	        // PASO 3.4: Actualizar los nombres de los sensores
	        for (Sensor sensor : sensors) {
	        	valuesAux.put("name", sensor.getName());
	        	application.getDb().update(	"SecurityModule",
	        								valuesAux,
	        								"moduleType=? AND associatedZone=?",
											new String[] { String.valueOf(sensor.getType()), String.valueOf(sensor.getAssociatedZone().getCode()) }
									);
	        	
	        	valuesAux.clear();
	        }
	        
	        deleteHeatingPrograms();
	        // PASO 3.5: Rellenar la base de datos con los programas de calefacción recibidos
	        for (Program program : heatingPrograms) {
	        	mCursor = application.getDb().query("Program", null, "programType=199 AND associatedZone=?",
						   																				new String[] { String.valueOf(program.associatedZone) }, null, null, null);

	        	if (!mCursor.moveToFirst()) {
	        		valuesAux.put("status", program.getStatus());
	        		valuesAux.put("programType", 199);
	        		valuesAux.put("associatedZone", program.getAssociatedZone());
	        		program.id = (int) application.getDb().insertOrThrow("Program", null, valuesAux);
	        	} else {
	        		program.id = mCursor.getInt(0);
	        	}
	        	mCursor.close();
	        	
	        	valuesAux.clear();
	        	
	        	// Ahora podemos insertar el programa de calefacción en la base de datos
	        	valuesAux.put("block1Command", program.programDay.block1Command);
	        	valuesAux.put("block1Init", program.programDay.block1Init);
	        	valuesAux.put("block1Finish", program.programDay.block1Finish);
	        	valuesAux.put("block2Command", program.programDay.block2Command);
	        	valuesAux.put("block2Init", program.programDay.block2Init);
	        	valuesAux.put("block2Finish", program.programDay.block2Finish);
	        	valuesAux.put("block3Command", program.programDay.block3Command);
	        	valuesAux.put("block3Init", program.programDay.block3Init);
	        	valuesAux.put("block3Finish", program.programDay.block3Finish);
	        	valuesAux.put("block4Command", program.programDay.block4Command);
	        	valuesAux.put("block4Init", program.programDay.block4Init);
	        	valuesAux.put("block4Finish", program.programDay.block4Finish);
	        	valuesAux.put("block5Command", program.programDay.block5Command);
	        	valuesAux.put("block5Init", program.programDay.block5Init);
	        	valuesAux.put("block5Finish", program.programDay.block5Finish);
	        	valuesAux.put("block6Command", program.programDay.block6Command);
	        	valuesAux.put("block6Init", program.programDay.block6Init);
	        	valuesAux.put("block6Finish", program.programDay.block6Finish);
	        	valuesAux.put("dayOfWeek", program.programDay.day);
	        	valuesAux.put("associatedProgram", program.id);

	        	application.getDb().insertOrThrow("ProgramDayDB", null, valuesAux);
	        	valuesAux.clear();
	        }
		} catch (SocketTimeoutException e) {
			/*
			 * Se lanza una excepción SocketTimeoutException cuando se acaba el timeOut para
			 * recibir los fragmentos de datos. En este caso, registramos un aviso y devolvemos
			 * el código de error CONN_ERR.
			 */
			Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
			return Constants.ServerRespCode.CONN_ERR;
		} catch (BindException e) {
			/*
			 * Se lanza una BindException cuando el puerto por el que quiere escuchar está
			 * ocupado por otro socket que está escuchando.
			 */
			Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
			return Constants.ServerRespCode.ER;
		} catch (SAXException e) {
			Log.e(LOG_TAG, "Error al parsear la info recibida", e);
			return Constants.ServerRespCode.ER;
		} catch (Exception e) {
			e.printStackTrace();
			return Constants.ServerRespCode.ER;
		} finally {
			if (serverSocket != null) {
				if (!serverSocket.isClosed())
					serverSocket.close();
				
				if (serverSocket.isConnected())
					serverSocket.disconnect();
			}
		}
        
		return Constants.ServerRespCode.OK; // Todo correcto
	}
	
	private boolean deleteHeatingPrograms() {	
		try {
			mCursor = application.getDb().query("Program", new String[] { "id" }, "programType=199",
					   															null, null, null, null);
			
			if (mCursor.moveToFirst()) {
				do {
					application.getDb().delete("ProgramDayDB", "associatedProgram=" + mCursor.getInt(0), null);
				} while (mCursor.moveToNext());
			}
			application.getDb().delete("Program", "programType=199", null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if ((mCursor != null) && (!mCursor.isClosed())) {
				mCursor.close();
			}
		}
		
		return true;
	}
	
	private int generalSceneAlreadyExists(int sceID) {
		int scenId = -1;
		String selection = "sceneType=" + String.valueOf(0) + " AND identifierGeneralScene=" + String.valueOf(sceID);
		String[] columns = new String[] { "id" };
		mCursor = null;
		
		mCursor = application.getDb().query("Scene", columns, selection, null, null, null, null);
		
		if ((mCursor != null) && (mCursor.moveToFirst())) {
			scenId = mCursor.getInt(0);
		}
		if (mCursor != null)
			mCursor.close();
		
		return scenId;
	}
	
	private int[] getIntArray(int nFields, int incremental) {
		int[]zonevect = new int[nFields];
		int i = 0;
		
		/* Tenemos que coger las zonas definidas en la app */
		if (mCursor.moveToFirst()) {
			do {
				zonevect[i] = mCursor.getInt(incremental);
				i++;
			} while (mCursor.moveToNext());
		}
		
		if ((mCursor != null) && (!mCursor.isClosed())) {
			mCursor.close();
		}
		
		return zonevect;
	}
	
	/**
	 * Cerramos el cursor si sigue abierto.
	 */
	
	public void finish() {
		if ((mCursor != null) && (!mCursor.isClosed())) {
			mCursor.close();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private String getDefaultIP() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Context appContext = application.getApplicationContext();
		String defaultRouterAddress = null;

		if (wifiCheck != null && wifiCheck.isConnected()) {
			// Dirección .246 de la subred Wi-Fi actual
			int ip = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
			String ipString = String.format("%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff)) + 
					String.format("%d", 246);
			defaultRouterAddress = ipString;
		}
		
		return defaultRouterAddress;
	}
	
	/** 
	 * Busca la instalación en la red local y guarda sus identificadores en la base de datos.
	 * 
	 * @return la dirección de la instalación, o null si algo ha fallado.
	 */
	
	public String startInitialInstallation(final Handler handler) {
		byte[] receiveData = new byte[128]; // Array para recibir los datagramas
		DatagramPacket receivePacket = null;
		DatagramSocket clientSocket = null;
		InetAddress IPAddress = null;
		int ins_id_parte_B = -1, ins_id_parte_A = -1;
		String receivedMess = null;
		String mainAddress = null;
		
		application.getDbHelper().cleanDatabase();
		
		/******************
		 * PARTE DE ESCUCHA DE LA INSTALACION *
		 ******************/
		
		try {
			receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket = new DatagramSocket(6653, InetAddress.getByName("0.0.0.0"));
			clientSocket.setSoTimeout(45 * 1000); // Establecemos SO_TIMEOUT para las respuestas UDP
			clientSocket.receive(receivePacket);
			mainAddress = receivePacket.getAddress().getHostAddress();
			receivedMess = new String(receivePacket.getData(), 0, (receivePacket.getLength()-1));
		} catch (SocketTimeoutException e ) {
			/*
			 * Si no se recibe nada en el tiempo de espera, preguntamos nosotros a la instalación.
			 */
		} catch (BindException e) {
			Log.e(LOG_TAG, "Error al crear el socket: " + e.getMessage());
			handler.sendEmptyMessage(32);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			finish(); // Cerramos el cursor
			return null;
		} finally {
			if (clientSocket != null)
				clientSocket.close();
		}
        
		if (receivedMess == null) {
			
			/******************
			 * PARTE DE ENVÍO E INTERPRETACIÓN DEL DATAGRAMA *
			 ******************/
			
			String ip = getDefaultIP();
	
			if (ip == null) {	// No estamos conectados por Wi-Fi
				handler.sendEmptyMessage(2);
				
				return null;
			} else {
				clientSocket = null;
	
				try {
					IPAddress = InetAddress.getByName(ip); // Obtenemos la dirección de destino de nuestro envío
					
					receivePacket = new DatagramPacket(receiveData, receiveData.length);
					clientSocket = new DatagramSocket(); // Creamos el socket en un puerto libre
					clientSocket.setSoTimeout(1000); // Establecemos SO_TIMEOUT para las respuestas UDP
					
					for (int i = 1; i <= 5; i++) {
						try {
							byte[] sendData = "OPNZ/".getBytes(); // Convertimos la cadena en formato datagram packet
							DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 6653);
							clientSocket.send(sendPacket);
		
							clientSocket.receive(receivePacket);
							receivedMess = new String(receivePacket.getData(), 0, (receivePacket.getLength()-1));
							
							if (receivedMess.startsWith("OPOK")) {
								break;
							}
						} catch (SocketTimeoutException e ) {
							/*
							 * Sin respuesta: reenviaremos el datagrama, salvo en el tercer intento.
							 */
							if (i == 3) {
								handler.sendEmptyMessage(2);
								
								return null;
							}
						}
					}
					
					if (receivedMess.startsWith("OPOK")) {
						for (int i = 1; i <= 5; i++) {
							try {
								byte[] sendData = ("OPS1/").getBytes(); // Convertimos la cadena en formato datagram packet
								DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 6653);
								clientSocket.send(sendPacket);
			
								clientSocket.receive(receivePacket);
								receivedMess = new String(receivePacket.getData(), 0, (receivePacket.getLength()-1));
								
								if (receivedMess.startsWith("OPOK,OPS1")) {
									break;
								}
							} catch (SocketTimeoutException e ) {
								/*
								 * Sin respuesta: reenviaremos el datagrama, salvo en el tercer intento.
								 */
								if (i == 3) {
									handler.sendEmptyMessage(2);
									
									return null;
								}
							}
						}
					}
						
					if (receivedMess == null) {
						handler.sendEmptyMessage(2);

						return null;
					}
					
					if (!receivedMess.startsWith("OPOK,OPS1")) {
						Message mensaje = new Message();
						mensaje.obj = this.context.getString(R.string.op_err);
						mensaje.what = 0;
		    			handler.sendMessage(mensaje);
		    			
		    			if (clientSocket != null)
							clientSocket.close();
		    			
		    			return null;
					} else {
						// Dividimos la respuesta por comas ",".
						try {
							String campos[] = receivedMess.split(",");
							ins_id_parte_A = Integer.parseInt(campos[7]);
							ins_id_parte_B = Integer.parseInt(campos[8]);
						} catch (Exception e) {
							Message mensaje = new Message();
							mensaje.obj = this.context.getString(R.string.op_err);
							mensaje.what = 0;
			    			handler.sendMessage(mensaje);
			    			
			    			if (clientSocket != null)
								clientSocket.close();
			    			
			    			return null;
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
					
					return null;
				} catch (SocketException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
					
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
					
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(21);
					
					return null;
				} finally {
					if (clientSocket != null) {
						clientSocket.close();
					}
				}
			}
			
			mainAddress = ip;
		}
		
		if (ins_id_parte_A < 0 || ins_id_parte_B < 0) {
			String[] data = receivedMess.split(",");
			
			try {
				ins_id_parte_A = Integer.parseInt(data[1]);
				ins_id_parte_B = Integer.parseInt(data[2]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		/******************
		 * ALMACENAMOS LOS PARÁMETROS EN LA BD *
		 ******************/
		
		try {
			ContentValues values = new ContentValues();
			values.put("instalationIdA", ins_id_parte_A);
			values.put("instalationIdB", ins_id_parte_B);
			values.put("mainUrl", mainAddress);
			values.put("mainPort", 6653);
			values.put("instalationPassword", "INSTALLATION_PASSWORD");
			values.put("requestPasswdInConfiguration", false);
			values.put("requestPasswdInModuleConf", false);
			values.put("requestPasswdInSceneConf", false);
			values.put("requestPasswdInSecurityActivation", false);
			values.put("requestPasswdInSensorConf", false);
			application.getDb().insert("General", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(21);
			
			return null;
		}
		
		// Almacenamos la dirección de la instalación
		SharedPreferences.Editor editor = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE).edit();
		editor.putString("mainUrl", mainAddress);
		editor.putInt("mainPort", 6653);
		editor.commit();
		try {
			application.setConnectionAddress(mainAddress, 6653, UDPConnection.ConnType.LAN);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// Reiniciamos la información del clima
		editor = Prefs.get(context).edit();
		editor.putInt("heating_units", -1);
		editor.commit();
		editor.putInt("heating_current_power", 0);
		editor.commit();
		
		
		return mainAddress;
	}

	/**
	 * Update our datadase with the current status from blaubox.
	 * This method MUST be called from BackgroundThread !!
	 * 
	 * @return true if all is properly ok
	 */
	public boolean setCurrentStatus() {
		try {
			application.getDb().beginTransaction();

			if (!updateTableGeneral())							// Update General table
				return false;

			if (!updateTableZone())								// Update Zone table
				return false;

			if (!updateTableModule())							// Update Module table
				return false;

			if (!updateTableZoneLoad())							// Update ZoneLoad table
				return false;

			if (!updateTableModuleLoad())						// Update ModuleLoad table
				return false;

			if (!updateTableFavorites())						// Update Favorites table
				return false;

			if (!updateTableFavoritesLoad())					// Update FavoritesLoad table
				return false;

			if (!updateTableSecurityModule())					// Update SecurityModule table
				return false;

			if (!updateTableGlobalProgs())						// Update GlobalProgs table (Global Programs)
				return false;

			application.getDb().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			application.getDb().endTransaction();
		}

		return true;
	}

	// SETTERS

	private void setGeneral(String[] arrayReceived) {
		if(arrayReceived!=null)this.general = arrayReceived;
	}
	
	private void setZones(String[] arrayReceived) {
		if(arrayReceived!=null)this.zones = arrayReceived;
	}
	
	private void setTempModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.tempModules = arrayReceived;
	}
	
	private void setLightModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.lightModules = arrayReceived;
	}
	
	private void setBlindModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.blindModules = arrayReceived;
	}
	
	private void setPSdataModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.psdataModules = arrayReceived;
	}
	
	private void setGlobalProgs(String[] arrayReceived) {
		if(arrayReceived!=null)this.globalProgsVal = arrayReceived;
	}
	
	private void setZoneLoads(String[] arrayReceived) {
		if(arrayReceived!=null)this.zoneLoads = arrayReceived;
	}
	
	private void setModuleLoads(String[] arrayReceived) {
		if(arrayReceived!=null)this.moduleLoads = arrayReceived;
	}
	
	private void setPresenceModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.presenceModules = arrayReceived;
	}
	
	private void setFloodModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.floodModules = arrayReceived;
	}
	
	private void setFireModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.fireModules = arrayReceived;
	}
	
	private void setGasModules(String[] arrayReceived) {
		if(arrayReceived!=null)this.gasModules = arrayReceived;
	}
	
	private void setGeneric1(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic1 = arrayReceived;
	}
	
	private void setGeneric2(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic2 = arrayReceived;
	}
	
	private void setGeneric3(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic3 = arrayReceived;
	}
	
	private void setGeneric4(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic4 = arrayReceived;
	}
	
	private void setGeneric5(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic5 = arrayReceived;
	}
	
	private void setGeneric6(String[] arrayReceived) {
		if(arrayReceived!=null)this.generic6 = arrayReceived;
	}

	private void setIpCameras(List<String> ipCameras) {
		this.ipCameras = ipCameras;
	}

	private void setCameraZones(List<String> cameraZones) {
		this.cameraZones = cameraZones;
	}
	
	
	/**
	 * Convierte un String[] con datos de enteros en un int[].
	 * 
	 * @param s el array de tipo String que queremos convertir
	 * @return el array de tipo entero resultado de pasar el array de String
	 * @throws NumberFormatException si alguno de los elementos del array de String no
	 * es un número válido. Sólo valen números.
	 */
	private int[] stringArrayToNumberArray(String[] s) throws NumberFormatException {
		int[] i = new int[s.length];
		
		for (int j=0; j < s.length; j++) {
			i[j] = Integer.parseInt(s[j]);
		}
		
		return i;
	}



	//  UPDATES  )----------------------------------------

	/**
	 * Update GlobalProgs table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableGlobalProgs() {
		String auxi;
		int timeStart;

		application.getDb().delete("GlobalProgs", null, null);

		for (int i = 0; i < 32; i++) {
			auxi = globalProgsVal[3 * i + 1];
			timeStart = Integer.parseInt(auxi) * 100;

			auxi = globalProgsVal[3 * i + 2];
			timeStart += Integer.parseInt(auxi) & 0x3F;

			auxi = globalProgsVal[3 * i + 2];
			int orden;
			if ((Integer.parseInt(auxi) & 0x80) <= 0)
				orden=0;
			else
				orden=1;

			ContentValues values = new ContentValues();
			values.put("numProg", i);
			values.put("day", Integer.parseInt(globalProgsVal[3*i]));
			values.put("timeStart", timeStart);
			values.put("orden", orden);

			if (application.getDb().insertOrThrow("GlobalProgs", null, values) < 0) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Update General table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableGeneral() {
		if (this.general==null)return false;
		int idU=0;
		try {
			ContentValues values = new ContentValues();

			// ID General
			tempSyncID = Integer.parseInt(general[1]);

			// ID de nuestra instalación U
			int parteA = 0;
			parteA = Integer.parseInt(general[8]);
			int parteB = 0;
			parteB = Integer.parseInt(general[9]);
			int parteC = 0;
			parteC = Integer.parseInt(general[10]);
			idU = (parteC<<16)+(parteB<<8)+parteA;

			// ID de nuestra instalación A
			values.put("instalationIdA", Integer.parseInt(general[6]));
			// ID de nuestra instalación B
			values.put("instalationIdB", Integer.parseInt(general[7]));
			// ID de nuestra instalación U
			values.put("instalationIdU", idU );

			// ID Programas Clima
			values.put("programsClimaSyncId", 0);

			// Update or insert: si el UPDATE no modifica nada, insertamos la línea
			if (application.getDb().update("General", values, null,null) <= 0) {
				if (application.getDb().insertOrThrow("General", null, values) < 0)
					return false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;										// Algo falló en la base de datos 
		}

		SharedPreferences.Editor editor = Prefs.get(context).edit();
		editor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
		editor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
		editor.putString("idU", String.valueOf(idU));
		editor.commit();


		return true;
	}


	/**
	 * Update Zone table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableZone() {
		boolean auxi = true;
		int[]zonevect;                 // Zonas recibidas de la instalación
		if (zones==null)return true;
		mCursor = null;

		int n_zones = zones.length;
		try {
			zonevect = stringArrayToNumberArray(this.zones);
		} catch(NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		try {
			String[] columns = new String[] {"identifier"};
			String orderBy = "1 ASC";
			mCursor = application.getDb().query("Zone", columns, null, null, null, null, orderBy);

			// Zonas ya definidas en la app
			int[] vectAux = getIntArray(120, 0);

			if (vectAux[0] > 0) {
				for (int i=0; i < n_zones; i++) {
					auxi = false;

					int j;
					for (j=0; j < 120; j++) {

						if (vectAux[j]<=0) {
							auxi = true;					// La zona no está en la app: hay que añadirla

							break;
						}

						if (vectAux[j] == zonevect[i]) {
							break;							// La zona ya está en la app
						}
					}

					if (j == 120 || auxi == true) {

						// la insertamos en la base de datos
						int auxInt = zonevect[i];

						if (auxInt <= 120) {
							ContentValues values = new ContentValues();
							values.put("identifier", auxInt);
							values.put("name", "Z"+ String.valueOf(auxInt));

							if (application.getDb().insertOrThrow("Zone", null, values) < 0) {
								return false;
							}
						}
						else {
							return false;									// ¡number > 120!
						}
					}
				}	// Do next zone
			}
			else {
				for (int i=0; i < n_zones; i++) {

					// la insertamos en la base de datos
					int auxInt = zonevect[i];
					ContentValues values = new ContentValues();
					values.put("identifier", auxInt);
					values.put("name", "Z"+ String.valueOf(i+1));

					if (application.getDb().insertOrThrow("Zone", null, values) < 0)
						return false;
				}	// Do next zone
			}
		}
		catch(Exception e) {
			e.printStackTrace();

			return false;										// Algo falló en la base de datos
		}

		return true;
	}


	/**
	 * Update Module table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableModule() {

		application.getDb().delete("Module", null, null);
		application.getDb().delete("PSdata", null, null);

		if (zones==null)return true;
		int n_zones = zones.length;
		SharedPreferences prefs = Prefs.get(context);
		boolean savedHeatingUnit = (prefs.getInt("heating_units", -1) == -1) ? false : true;

		for (int i=0; i < n_zones; i++) {

			int idZone = Integer.parseInt(zones[i]);

			if (tempModules!=null) {
				// Add temperature modules corresponding to the current zone
				for(int j = 0; j<Integer.parseInt(tempModules[i]); j++) {
					ContentValues values = new ContentValues();
					values.put("moduleType", 199);
					values.put("associatedZone", idZone);

					if (application.getDb().insertOrThrow("Module", null, values) < 0)
						return false;

					if (savedHeatingUnit == false) {	// Consultamos el tipo de unidades del clima una sola vez
						String sendThis =  "R#" + idZone + "#" + (j+1) + "#0#0" + "*?E#1#224/";
						String recvd = application.getConnection().sendDataAndRcvResp(sendThis, 5, 5000);

						if (recvd != null) {
							int heatingUnits = 39;					// Valor por defecto

							switch (DirectMessage.getRespCode(recvd)) {

							case OK_PARAM:				// Received info about the thermoregulator units
								recvd = recvd.substring(recvd.indexOf("OK,") + "OK,".length());	// Trim response

								try {
									heatingUnits = Integer.parseInt(recvd);
								} catch (NumberFormatException e) {
									Log.e(LOG_TAG, "Error al parsear el entero que indica el tipo de unidades de clima", e);
								}

							default:
								// The rest of the responses are ignored
								break;
							}

							// Guardar información del tipo de unidades del clima.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("heating_units", heatingUnits);
							editor.commit();
							savedHeatingUnit = true;
						}
					}
				}
			}

			if (lightModules!=null) {
				// Add light modules corresponding to the current zone
				for(int j = 0; j<Integer.parseInt(lightModules[i]); j++) {
					ContentValues values = new ContentValues();
					values.put("moduleType", 201);
					values.put("associatedZone", idZone);

					if (application.getDb().insertOrThrow("Module", null, values) < 0)
						return false;
				}
			}

			if (blindModules!=null) {
				// Add blind modules corresponding to the current zone
				for(int j = 0; j<Integer.parseInt(blindModules[i]); j++) {
					ContentValues values = new ContentValues();
					ContentValues values2 = new ContentValues();
					values.put("moduleType", 202);
					values.put("associatedZone", idZone);

					if (application.getDb().insertOrThrow("Module", null, values) < 0)
						return false;

					values2.put("associatedZone", idZone);
					values2.put("rf_band", psdataModules[i]);
					values2.put("tipoMotor", psdataModules[i]);

					if (application.getDb().insertOrThrow("PSdata", null, values2) < 0)
						return false;
				}
			}
		}

		return true;
	}


	/**
	 * Update ZoneLoad table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableZoneLoad() {
		boolean auxi = true;
		int[] zonevect;                 // Zonas de cargas recibidas de la instalación

		if (zoneLoads==null)return true;

		mCursor = null;

		int n_zones = zoneLoads.length;

		try {
			zonevect = stringArrayToNumberArray(this.zoneLoads);
		} catch(NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		try {
			String[] columns = new String[] {"identifier"};
			String orderBy = "1 ASC";
			mCursor = application.getDb().query("ZoneLoad", columns, null, null, null, null, orderBy);

			int[] vectAux = getIntArray(120, 0);

			if (vectAux[0] > 0) {
				for (int i=0; i < n_zones; i++) {
					auxi = false;

					int j;
					for (j=0; j < 120; j++) {

						if (vectAux[j]<=0) {
							auxi = true;					// La zona no está en la app: hay que añadirla
							break;
						}

						if (vectAux[j] == zonevect[i]) {
							break;							// La zona ya está en la app
						}
					}

					if (j == 120 || auxi == true) {

						// la insertamos en la base de datos
						int auxInt = zonevect[i];

						ContentValues values = new ContentValues();
						values.put("identifier", auxInt);
						values.put("name", "C"+ String.valueOf(auxInt));

						if (application.getDb().insertOrThrow("ZoneLoad", null, values) < 0)
							return false;

						auxi = false;
					}
				}	// Do next zone
			}
			else {
				for (int i=0; i < n_zones; i++) {

					// la insertamos en la base de datos
					int auxInt = zonevect[i];
					ContentValues values = new ContentValues();
					values.put("identifier", auxInt);
					values.put("name", "C"+ String.valueOf(i+1));

					if (application.getDb().insertOrThrow("ZoneLoad", null, values) < 0)
						return false;
				}	// Do next zone
			}
		}
		catch(Exception e) {
			e.printStackTrace();

			return false;										// Algo falló en la base de datos
		}

		return true;
	}


	/**
	 * Update ModuleLoad table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableModuleLoad() {

		application.getDb().delete("ModuleLoad", null, null);
		if (moduleLoads==null)return true;

		if (zoneLoads!=null) {
			int n_zones = zoneLoads.length;

			for (int i=0; i < n_zones; i++) {
				int idZone = Integer.parseInt(zoneLoads[i]);

				// Add module load corresponding to the current zone!
				for(int j = 0; j<Integer.parseInt(moduleLoads[i]); j++) {
					ContentValues values = new ContentValues();
					values.put("moduleType", 200);
					values.put("associatedZone", idZone);

					if (application.getDb().insertOrThrow("ModuleLoad", null, values) < 0)
						return false;
				}
			}	// Do next zone

			return true;
		} else
			return true;
	}


	/**
	 * Update Favorites table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableFavorites() {

		application.getDb().delete("Favorites", null, null);

		return true;
	}


	/**
	 * Update FavoritesLoad table.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableFavoritesLoad() {

		application.getDb().delete("FavoritesLoad", null, null);

		return true;
	}


	/**
	 * Update SecurityModule table.
	 * Only the states 1 and 2 keep the module; any other state removes it.
	 *
	 * @return true if all is properly ok
	 */

	public boolean updateTableSecurityModule() {
		if (zones==null)return true;
		int n_zones = zones.length;

		for (int i=0; i<n_zones; i++) {
			ContentValues values = new ContentValues();
			int idZone = Integer.parseInt(zones[i]);

			if (presenceModules!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(211);
				int modPresence = Integer.parseInt(presenceModules[i]);

				if ((modPresence>0) && (modPresence<3)) {
					// There is a presence module associated with this zone !!!
					values.put("state", modPresence);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 211);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_presence));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}

			if (floodModules!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(212);
				int modFlood = Integer.parseInt(floodModules[i]);

				if ((modFlood>0) && (modFlood<3)) {
					// There is a flood module associated with this zone !!!
					values.put("state", modFlood);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 212);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_flooding));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (fireModules!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(213);
				int modFire = Integer.parseInt(fireModules[i]);

				if ((modFire>0) && (modFire<3)) {
					// There is a fire module associated with this zone !!!
					values.put("state", modFire);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 213);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_fire));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (gasModules!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(214);
				int modGas = Integer.parseInt(gasModules[i]);

				if ((modGas>0) && (modGas<3)) {
					// There is a gas module associated with this zone !!!
					values.put("state", modGas);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 214);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_gas));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic1!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(225);
				int modGen1 = Integer.parseInt(generic1[i]);

				if ((modGen1>0) && (modGen1<3)) {
					// There is a generic1 module associated with this zone !!!
					values.put("state", modGen1);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 225);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec1));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic2!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(226);
				int modGen2 = Integer.parseInt(generic2[i]);

				if ((modGen2>0) && (modGen2<3)) {
					// There is a generic2 module associated with this zone !!!
					values.put("state", modGen2);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 226);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec2));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic3!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(227);
				int modGen3 = Integer.parseInt(generic3[i]);

				if ((modGen3>0) && (modGen3<3)) {
					// There is a generic3 module associated with this zone !!!
					values.put("state", modGen3);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 227);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec3));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic4!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(228);
				int modGen4 = Integer.parseInt(generic4[i]);

				if ((modGen4>0) && (modGen4<3)) {
					// There is a generic4 module associated with this zone !!!
					values.put("state", modGen4);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 228);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec4));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic5!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(229);
				int modGen5 = Integer.parseInt(generic5[i]);

				if ((modGen5>0) && (modGen5<3)) {
					// There is a generic5 module associated with this zone !!!
					values.put("state", modGen5);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 229);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec5));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}


			if (generic6!=null) {
				values.clear();
				String clause = "associatedZone=" + String.valueOf(idZone) + " AND moduleType=" + String.valueOf(230);
				int modGen6 = Integer.parseInt(generic6[i]);

				if ((modGen6>0) && (modGen6<3)) {
					// There is a generic6 module associated with this zone !!!
					values.put("state", modGen6);

					mCursor = application.getDb().query("SecurityModule", null, clause, null, null, null, null);

					if (mCursor.moveToFirst()) {	// There is a position
						if (application.getDb().update("SecurityModule", values, clause, null) < 1)
							return false;
					}
					else {
						// Associated zone with the current zone
						values.put("moduleType", 230);
						values.put("associatedZone", idZone);
						values.put("name", application.getString(R.string.sensor_generec6));

						if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
							return false;
					}
				}
				else {
					application.getDb().delete("SecurityModule", clause, null);
				}
			}

		}
		return true;
	}

}
