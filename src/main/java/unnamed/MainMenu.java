/*
 * Main menu built on Config: the constructor sets five labels from the string table.
 * handleMenuCommand handles two of them itself, either starting from scratch or from a stored
 * party, or resuming the saved game, and passes every other request to Config. A started game runs
 * its KeyRepeater loop until that returns, and then control comes back to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenu extends Config{

	public MainMenu(Display display, MIDlet midlet){
		super(display, midlet);
		menuItems = new String[]{
				Config.loadString(218),
				Config.loadString(219),
				Config.loadString(220),
				Config.loadString(221),
				Config.loadString(222),
		};
	}
	
	protected final boolean handleMenuCommand(String request) throws Exception{
		Graphics g = canvas.getGraphics();
		if(request.equals(Config.loadString(220))){
			String[] stores = RecordStore.listRecordStores();
			RecordStore rs = null;
			// A store counts only if it exists and holds at least one record; an empty one is
			// closed and skipped, and the loop stops once a store is kept open.
			for(int i=0; stores!=null && i<stores.length && rs==null; i++){
				if(stores[i].equals("PartyStorage")){
					if((rs=RecordStore.openRecordStore("PartyStorage", false))!=null){
						if(rs.getNumRecords()==0){
							rs.closeRecordStore();
							rs=null;
						}
					}
				}
			}
			ObjectList loadScreenData = new ObjectList();
			//Offer the stored party, if there is one
			if(rs!=null){
				// SaveManager.loadGame gets the store by name rather than this handle; the party's
				// unit names, joined with no separator, become one label, and a party that fails
				// to load is left out.
				rs.closeRecordStore();
				try{
					SaveManager.loadGame("PartyStorage", "CyroVio", "GaA-ChimaeraStones");
					StringBuffer sb = new StringBuffer();
					for(int l = 0; l<SaveManager.countUnits(); l++){
						UnitData unit = SaveManager.getUnit(l);
						sb.append(unit.name);
					}
					loadScreenData.add(sb.toString());
				}catch(Throwable err){
					//an unreadable party is not offered
				}
			}
			loadScreenData.add(loadString(194));
			loadScreenData.add("Cancel");
			String command = loadString(194);
			// The choice menu appears only when a party label was added; otherwise the new-game
			// label is used directly.
			if(loadScreenData.size>2){
				String[] labels = new String[loadScreenData.size];
				for(int i=0;i<loadScreenData.size;i++){
					labels[i] = (String)loadScreenData.get(i);
				}
				command = OptionMenu.show((byte)0, -1, -1, canvas, loadString(280), labels, false);
			}
			groupMode=0;
			phase = 0;
			byte startWithItem = 0;
			boolean begin = false;
			SaveManager.activeSlot = 0;
			// A new game loads the level and lets the name entry screen decide whether play
			// begins; the party path loads all texts, the level and the stored party, then drops
			// the texts.
			if(command.equals(loadString(194))){
				MapRenderer.releaseResources();
				SaveManager.startGame((UnitData)null, null, null, 0, 0, (short)0);
				MapRenderer.setup(canvas);

				Config.loadLevel(Config.ADVENTURE_KEY.toFileName());
				Config.showMessageScreen(0, true, null);
				begin = NameEntryScreen.showMenu((byte)0, true);
			}else{
				if(command!="Cancel"){
					MapRenderer.releaseResources();
					SaveManager.startGame((UnitData)null, null, null, 0, 0, (short)0);
					MapRenderer.setup(canvas);
					Config.loadAllTexts();
					Config.loadLevel(Config.ADVENTURE_KEY.toFileName());
					begin = true;
					SaveManager.loadGame("PartyStorage", "CyroVio", "GaA-ChimaeraStones");
					Config.texts=null;
				}
			}
			// Play setup: a blank screen, a half-second pause, an optional prologue whose text id
			// comes from the level's maxPlayers field and map tints from the level header; then
			// the active unit is placed on the loaded map and the actions at its tile run before
			// the loop starts.
			if(begin){
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.repaint();
				canvas.serviceRepaints();
				sleep(500);
				String pr = getNameById(Config.currentLevel.maxPlayers);
				if(pr!=null && pr.length()>0){
					HelpPanel.show(canvas, new StringRows("Prologue", new String[][]{{"", getNameById(Config.currentLevel.maxPlayers)}}), -1, -1);
				}

				SaveManager.setTints(Config.currentLevel.mapId, Config.currentLevel.seasonCount, Config.currentLevel.startDay, Config.currentLevel.startHour);

				MapRenderer.syncFromPlayer();
				MapRenderer.currentMap = DataLoader.loadDatabase(SaveManager.getActiveUnit().updateHpBar());

				MapRenderer.resetBuffer();
				MapRenderer.currentMap.setEntityAt(SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, SaveManager.getActiveUnit());
				MapRenderer.redraw(true, true);
				EffectList effects = new EffectList();
				Config.runActionsAt(effects, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY);
				Config.runActions(effects);
				Config.updateWorldState();
				Config.stopMusic();
				activeTimer = new KeyRepeater(300+100, 0, 1500);
				Config.setCurrentMode(0);
				activeTimer.runLoop((byte)0);
				activeTimer = null;
			}
			// Runs whether or not play began, so the menu always resumes with map resources
			// released and SaveManager reset.
			MapRenderer.releaseResources();
			SaveManager.startGame((UnitData)null, null, null, 0, 0, (short)0);
		}else if(request.equals(Config.loadString(221))){
			boolean pressedButton = true;
			RecordStore rs = null;
			rs = null;
			try{
				rs = RecordStore.openRecordStore("Player-savegame", "CyroVio", "Trial-CoA-ChiSto");
			}catch(Exception e){
				rs=null;
			}
			if(rs!=null){
				MapRenderer.setup(canvas);
				String missedBy = null;
				// A null result from Config.loadGame starts play; a non-null one leaves the flag
				// set, so message 13 follows.
				if((missedBy =Config.loadGame(rs, true))==null){
					pressedButton=false;
					Config.updateWorldState();
					MapRenderer.redraw(true, true);
					Config.stopMusic();
					activeTimer = new KeyRepeater(00, 0, 1500);
					Config.setCurrentMode(0);
					activeTimer.runLoop((byte)0);
					activeTimer = null;
				}
			}else{
				// An exception while opening the save store counts as having no save and shows its
				// own message.
				HelpPanel.show(canvas, new StringRows("", new String[][]{
						{Config.loadString(11), Config.loadString(12)}
				}), -1, -1);
				pressedButton=false;
			}
			if(pressedButton){
				HelpPanel.show(canvas, new StringRows("", new String[][]{
						{Config.loadString(11), Config.loadString(13)}
				}), -1, -1);
			}
		}else{
			return super.handleMenuCommand(request);
		}
		return true;
	}
}
