/*
 * Turns one binary-encoded quest step into a trigger, a condition set and a list of typed action
 * records, then runs those actions against the shared game state when the conditions hold. The
 * stream constructor reads fields in a fixed order, and collectSteps later picks steps by trigger
 * kind and, optionally, by an item among the trigger's children. execute makes two passes over
 * each action: the first switch applies immediate effects through static SaveManager, MapRenderer,
 * Config and PanelRenderer state (including the modal level-up panel), and the second appends
 * SlotMap records to the caller's EffectList. Neither pass runs unless condition.allSatisfied() is
 * true when execute starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One quest step: a trigger header, a condition set that gates the step, and an ordered array of
 * action records that execute applies in index order.
 */
public final class QuestStep
{
	/**
	 * Reads the step from the stream in a fixed order: trigger header, step index (short), type
	 * (byte), condition sequence, then a short action count followed by that many Attributes
	 * records. The read order must match the writer exactly; a negative count makes the array
	 * allocation throw NegativeArraySizeException.
	 */
	public QuestStep(DataInputStream in, ObjectList itemTable, ObjectList entityRegistry, ObjectList bindingTable, ElementFactory factory)
		throws IOException
	{
		this.trigger = new Header(in, entityRegistry);
		this.stepIndex = in.readShort();
		this.type = in.readByte();
		this.condition = ElementFactory.readSequence(in, itemTable, entityRegistry, bindingTable, factory);
		// The count is read before any action record, so the array length sets how many Attributes
		// are parsed next.
		this.actions = new Attributes[in.readShort()];
		
		for (short i=0; i<actions.length; i++) {
			
			this.actions[i] = new Attributes(in, itemTable, factory);
		}
	}
	
	/**
	 * Builds a step with no stream data: actions stays the empty array and type stays 1 from the
	 * field initializers, and stepIndex stays 0.
	 */
	protected QuestStep(Header trigger, ConditionSet condition)
	{
		this.trigger = trigger;
		this.condition = condition;
	}
	
	/**
	 * Returns the steps whose trigger kind equals type, in their original order. When item is
	 * non-null, a step also needs that exact object among its trigger's children (compared by
	 * reference, not equals). A null array yields an empty list rather than null, so callers can
	 * iterate the result directly.
	 */
	public static final ObjectList collectSteps(QuestStep[] steps, byte type, Species item)
	{
		ObjectList subList = new ObjectList();
		
		if (steps == null) {
			
			return subList;
		}
		
		for (short i=0; i<steps.length; i++) {
			
			QuestStep chunk = steps[i];
			boolean found = false;
			
			// A null item means no child filter, so every step whose kind matches is kept.
			if (item != null) {

				// The loop stops at the first reference match; later duplicates of the same item
				// do not matter.
				for (int j=0; (j<chunk.trigger.getChildren().length) && (! found); j++) {

					if (chunk.trigger.getChildren()[j] == item) {

						found = true;
					}
				}

			} else {

				found = true;
			}

			if ((chunk.trigger.kind == type) && found) {
			
				subList.add(chunk);
			}
		}
		
		return subList;
	}
	
	/**
	 * Returns false and changes nothing when the condition set is not satisfied; otherwise it runs
	 * every action in order and returns true, even when there are no actions. For each action the
	 * first switch applies its direct effect and the second switch appends queued effect records
	 * to outEffect. mapPosX and mapPosY are used only by the queued records for action types 4 and
	 * 5.
	 */
	public final boolean execute(EffectList outEffect, int mapPosX, int mapPosY)
		throws Exception
	{
		if (condition.allSatisfied()) {
			
			for (short j=0; j<actions.length; j++) {
				
				// In group mode 1, a type 0 action only shows message 22 and skips both switches,
				// so it queues no effect for that action.
				if ((actions[j].type == 0) && (Config.groupMode == 1)) {
					
					MapRenderer.showMessage(Config.loadString(22), "");
				}
				
				else {
				
					// Types 0, 1, 8, 10, 12, 13, 19 and 23 have no immediate effect here and act
					// only through the second switch. Every type must still be listed, because the
					// default branch throws on any type it does not recognise.
					switch (actions[j].type) {
						
						case 0: break;
						case 1: break;
						case 8: break;
						case 10: break;
						case 12: break;
						case 13: break;
						case 19: break;
						case 23: break;
						
						case 2: 
						
							// The active unit is tried first. Only if it cannot unequip the item
							// does the loop try each unit from index 0, stopping at the first
							// success; if none succeeds, nothing else happens.
							if (! SaveManager.getActiveUnit().unequip((Species) actions[j].getObject((byte) 4))) {

								boolean success = false;
								
								for (int i=0; (i<SaveManager.countUnits()) && (! success); i++) {
									
									success = SaveManager.getUnit(i).unequip((Species) actions[j].getObject((byte) 4));
								}
							}
						break;
						
						case 3: {
						
							Species sourceItem = (Species) actions[j].getObject((byte) 4);

							Creature actor = SaveManager.getActiveUnit();
							actor.addToInventory(sourceItem);

							// The map is redrawn before the overlay is painted, so the item image
							// sits on a fresh frame 32 pixels right of the actor's screen x and
							// exactly its own height above the actor's screen y.
							MapRenderer.redraw(false, true);

							Image overlay = MapRenderer.getTileImage(sourceItem.createBox());
							MapRenderer.canvas.getGraphics().drawImage(overlay, MapRenderer.tileToScreenX(actor.posX) + 32, MapRenderer.tileToScreenY(actor.posY) - overlay.getHeight(), Graphics.TOP | Graphics.LEFT);
							// repaint followed by serviceRepaints forces the overlay onto the
							// screen now, before the effect or the pause below.
							MapRenderer.canvas.repaint();
							MapRenderer.canvas.serviceRepaints();
							
							// Special items play effect 8 over the overlay and then redraw the
							// map. Other items leave the overlay up for a 500 ms sleep, so it
							// stays visible until the next redraw.
							if (sourceItem.isSpecial()) {
							
								MapRenderer.playEffect(MapRenderer.tileToScreenX(actor.posX), MapRenderer.tileToScreenY(actor.posY), overlay.getWidth(), overlay.getHeight(), (byte) 8);
								MapRenderer.redraw(false, true);
							}
							
							else {
								
								Config.sleep(500L);
							}
						}
						break;
						
						
						case 4: {

							// Object slot 5 holds the container and slot 4 the item. Case 4
							// removes the item and case 5 adds it, and both also queue a record in
							// the second switch.
							ItemContainer parentGroup = (ItemContainer) actions[j].getObject((byte) 5);
							Species taggedItem = (Species) actions[j].getObject((byte) 4);

							parentGroup.removeItem(taggedItem);
						}
						break;
						
						
						case 5: {

							ItemContainer parent = (ItemContainer) actions[j].getObject((byte) 5);
							Species newItem = (Species) actions[j].getObject((byte) 4);

							parent.addItem(newItem);
						}
						break;
						

						case 6:

							// Both texts are looked up by id from short slots 3 and 10 and shown
							// as a single message.
							MapRenderer.showMessage(Config.getNameById(actions[j].getShort((byte) 3)), Config.getNameById(actions[j].getShort((byte) 10)));

						break;


						case 7:

							MapRenderer.redraw(false, true);
							MapRenderer.flashText(Config.loadString(203), (byte) 1, true, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, true);

						break;

						
						case 9: {
				
							// The gain goes to the active unit. When flag slot 11 is 1, the best
							// unit for stat 3 adds a bonus scaled by tierScore/10: for example 20
							// points with a tierScore of 3 gives 20 + 20*3/10 = 26.
							UnitData best = SaveManager.getActiveUnit();

							int points = actions[j].getShort((byte) 1);

							if (actions[j].getShort((byte) 11) == 1) {
								
								int bonusLevel = SaveManager.getBestUnit((byte) 3).getStat((byte) 3, true);
								
								if (bonusLevel > 0) {
								
									points += (points * UnitData.tierScore(bonusLevel) / 10);
								}
							}

							// The sum is narrowed to short before the clamp to baseMaxHp, so an hp
							// that is already above its maximum is also pulled down to it.
							best.setHp((short)(best.hp + points));

							if (best.hp > best.baseMaxHp) {

								best.setHp(best.baseMaxHp);
							}
						}
						break;


						case 11: {

							// Builds a single text block from the conversation's parallel arrays
							// playerLines, replyLines and conditions, which share one index.
							String speakerName = Config.getNameById(actions[j].getShort((byte) 10));
							Conversation conversation = (Conversation) actions[j].getObject((byte) 2);
							StringRows rows = new StringRows(speakerName, null);
							StringBuffer contents = new StringBuffer();
							boolean hasText = false;

							String speakerPrefix = "<b>" + speakerName + ": ";
							// Player lines carry the name of the best unit for stat 2. Reply lines
							// carry the speaker name only when it is non-empty.
							String playerPrefix = "<b>" + SaveManager.getBestUnit((byte) 2).name + ": ";

							for (int i=0; i<conversation.playerLines.length; i++) {

								ConditionSet lineCondition = conversation.conditions[i];

								// lines without a condition are always shown
								if ((lineCondition == null) || lineCondition.allSatisfied()) {

									String playerLine = Config.getNameById(conversation.playerLines[i]);

									if (playerLine.length() > 0) {

										// hasText places a double line break only between pieces,
										// so the text never starts with a break. Two visible lines
										// "hi" and "hello" become the player prefix plus "hi", two
										// breaks, then the speaker prefix plus "hello".
										if (hasText) {

											contents.append(Config.LINE_BREAK).append(Config.LINE_BREAK);
										}

										contents.append(playerPrefix).append(playerLine);
										hasText = true;
									}

									String replyLine = Config.getNameById(conversation.replyLines[i]);

									if (replyLine.length() > 0) {

										if (hasText) {

											contents.append(Config.LINE_BREAK).append(Config.LINE_BREAK);
										}

										if (speakerName.length() > 0) {

											contents.append(speakerPrefix);
										}

										contents.append(replyLine);
										hasText = true;
									}
								}
							}

							// The whole conversation becomes one row with an empty label, shown in
							// a single help panel after a map redraw that does not flush to the
							// screen.
							rows.addRow(new String[] { "", contents.toString() });
							MapRenderer.redraw(false, false);
							HelpPanel.show(MapRenderer.canvas, rows, -1, -1);
						}
						break;


						case 14: {

							UnitData receiver = SaveManager.getActiveUnit();

							// Same pattern as the hp case but with no bonus: mp is raised by short
							// slot 1 and then capped at baseMaxMp.
							receiver.setMp((short) (receiver.mp + actions[j].getShort((byte) 1)));

							if (receiver.mp > receiver.baseMaxMp) {

								receiver.setMp(receiver.baseMaxMp);
							}
						}
						break;

						
						case 15: {
				
							// Each Glyph in object slot 8 is copied with Glyph.create before it is
							// added, so no unit shares the template object or another unit's copy.
							ObjectList effects = (ObjectList) actions[j].getObject((byte) 8);
							
							for (int i=0; i<effects.size; i++) {
								
								Glyph eg = (Glyph) effects.get(i);
								
								// Short slot 12 selects the target: 0 is the active unit and 1 is
								// every ready unit. Any other value throws on the first effect,
								// and an empty list throws nothing.
								switch (actions[j].getShort((byte) 12)) {
									
									case 0:
									
										SaveManager.getActiveUnit().addEffect( Glyph.create(eg.kind, eg.subIndex, eg.amount ) );
										
									break;
									
									case 1:
									
										ObjectList units = SaveManager.getReadyUnits();
										UnitData unit;
										
										for (int k=0; k<units.size; k++) {
											
											unit = (UnitData) units.get(k);
											unit.addEffect( Glyph.create(eg.kind, eg.subIndex, eg.amount ) );
										}
									break;
									
									default: throw new RuntimeException("Error: : " + actions[j].getShort((byte) 12));
								}
							}
						}
						break;


						case 16: {

							int points = actions[j].getShort((byte) 1);

							// With flag slot 11 set to 1, the best unit's stat 2 scales the
							// amount. A positive amount gains a percentage from the ladder below:
							// 100 points at bonus level 7 gives 100 + 100*20/100 = 120.
							if (actions[j].getShort((byte) 11) == 1) {
								
								int bonusLevel = SaveManager.getBestUnit((byte) 2).getStat((byte) 2, true);
								
								if (bonusLevel > 0) {
									
									if (points > 0) {
									
										points += (points *  ((bonusLevel  <= 3) ? 5 :
															(bonusLevel  <= 6) ? 10 :
															(bonusLevel  <= 9) ? 20 :
															(bonusLevel  <= 12) ? 30 :
															(bonusLevel  <= 15) ? 40 :
															50) / 100);
									}
									
									else {
										
										// A negative amount uses proficiencyBonusFor instead: with
										// -100 points and a bonus of 10, the result is -100 -
										// (-100*10/100) = -90.
										points -= (points * UnitData.proficiencyBonusFor(bonusLevel) / 100);
									}
								}
							}

							// The adjusted amount goes straight into SaveManager.gold and is also
							// the number that is flashed, so the player sees the bonus already
							// applied.
							SaveManager.gold += points;
						
							MapRenderer.redraw(false, true);
							MapRenderer.flashText("" + points, (byte) 5, true, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, true);
						}
						break;

						
						case 17: {
						
							MapRenderer.redraw(false, true);
							MapRenderer.flashText(actions[j].getShort((byte) 1) + " " + "Experience", (byte) 1, true, SaveManager.getActiveUnit().posX, SaveManager.getActiveUnit().posY, true);
							
							// Every unit in slots 0 to 2 is compared against the same
							// pre-increment stage, because SaveManager.stage is advanced only
							// after the loop. Empty slots are skipped.
							short xpInc = actions[j].getShort((byte) 1);
							
							for (int i=0; i<3; i++) {
								
								UnitData unit = SaveManager.getUnit(i);

								if (unit == null) {
									
									continue;
								}

								// A unit gets the level-up panel only when the new stage puts it
								// in a higher tier. The panel runs once per unit per action, even
								// if several tiers are crossed.
								byte currTier = unit.getTier(SaveManager.stage);
								byte nextTier = unit.getTier(SaveManager.stage + xpInc);

								if (nextTier > currTier) {
									
									int mutable = SaveManager.stage + xpInc;

									// PanelRenderer keeps all panel state in static fields. They
									// are filled here and set back to null once the panel closes,
									// so only one level-up panel can be active at a time.
									PanelRenderer.player = unit;
									PanelRenderer.count = mutable;
									PanelRenderer.unusedIndex = 0;

									// Centres the 176 by 176 panel: for example a 240-pixel-wide
									// canvas gives (240 - 176) >> 1 = 32.
									PanelRenderer.originX = (MapRenderer.canvas.getWidth() - 176) >> 1;
									PanelRenderer.originY = (MapRenderer.canvas.getHeight() - 176) >> 1;

									PanelRenderer.graphics = MapRenderer.canvas.getGraphics();

									Config.showMessageScreen(0, false, null);
									PanelRenderer.graphics.setClip(PanelRenderer.originX, PanelRenderer.originY, 176, 176);

									PanelRenderer.items = new ObjectList();
									PanelRenderer.levels = new ObjectList();
									PanelRenderer.flags = new ObjectList();
									PanelRenderer.detailList = new ObjectList();
									PanelRenderer.notes = new ObjectList();

									PanelRenderer.panelImage = MapRenderer.getTileImage(Config.PANEL_FRAME_IMAGE);

									// Config.tipShown makes the help text appear only for the
									// first level-up after the flag is cleared.
									if (! Config.tipShown) {

										Config.tipShown = true;
										HelpPanel.show(MapRenderer.canvas, new StringRows(Config.loadString(239), new String[][] { new String[] { "", Config.loadString(240) } }), -1, -1);
									}

									Config.showMessageScreen(0, false, null);

									boolean finished = false;
									int healthBonus = 1;
									int manaBonus = 1;
									byte strengthMod = UnitData.modifier(PanelRenderer.player.getStat((byte) 101, true));
									byte willMod = UnitData.modifier(PanelRenderer.player.getStat((byte) 104, true));

									// Each listed sizeCode picks its own die sizes. The formula is
									// 6 plus the roll plus twice the modifier: sizeCode 2 with a
									// roll of 5 and a modifier of -1 gives 6 + 5 - 2 = 9. Unlisted
									// codes keep both bonuses at 1.
									switch (PanelRenderer.player.sizeCode) {
										
										case 2:

											healthBonus = 6 + Config.rollDice(1, 8) + (strengthMod << 1);

										break;

										case 4:

											healthBonus = 6 + Config.rollDice(1, 8) + (strengthMod << 1);
											manaBonus = 3 + Config.rollDice(1, 4) + (willMod << 1);

										break;

										case 8:

											healthBonus = 6 + Config.rollDice(1, 6) + (strengthMod << 1);
											manaBonus = 6 + Config.rollDice(1, 8) + (willMod << 1);

										break;

										case 16:

											healthBonus = 6 + Config.rollDice(1, 4) + (strengthMod << 1);
											manaBonus = 6 + Config.rollDice(1, 8) + (willMod << 1);

										break;

										case 32:

											healthBonus = 6 + Config.rollDice(1, 4) + (strengthMod << 1);
											manaBonus = 6 + Config.rollDice(1, 8) + (willMod << 1);

										break;

										case 64:

											healthBonus = 6 + Config.rollDice(1, 6) + (strengthMod << 1);
											manaBonus = 3 + Config.rollDice(1, 4) + (willMod << 1);

										break;

										case 128:

											healthBonus = 6 + Config.rollDice(1, 6) + (strengthMod << 1);

										break;

										case 256:

											healthBonus = 6 + Config.rollDice(1, 8) + (strengthMod << 1);

										break;

										case 512:

											healthBonus = 6 + Config.rollDice(1, 6) + (strengthMod << 1);

										break;

										default:

										break;
									}

									// Large negative modifiers are clamped here, so each level
									// always adds at least 1 to both values.
									if (healthBonus < 1) {

										healthBonus = 1;
									}

									if (manaBonus < 1) {

										manaBonus = 1;
									}

									// These bonuses are applied once, before the choice loop. The
									// undo branch further down does not reverse them.
									PanelRenderer.player.setStat((byte) 61, PanelRenderer.player.getStat((byte) 61, false) + healthBonus);
									PanelRenderer.player.setHp(PanelRenderer.player.hp + healthBonus);

									// Stat 60 and mp grow only for units whose stat 60 is already
									// positive.
									if (PanelRenderer.player.getStat((byte) 60, false) > 0) {

										PanelRenderer.player.setStat((byte) 60, PanelRenderer.player.getStat((byte) 60, false) + manaBonus);
										PanelRenderer.player.setMp(PanelRenderer.player.mp + manaBonus);
									}

									// PanelRenderer.unusedIndex drives the steps of this loop.
									// Steps 0 and 1 build a choice list and wait for input, step 2
									// picks spells without the list panel, and step 3 shows the
									// summary and asks to confirm, review or restart.
									while (! finished) {

										PanelRenderer.selectedIndex = 1;
										PanelRenderer.scrollOffset = 0;

										switch (PanelRenderer.unusedIndex) {
											
											case 0:

												// Step 0 offers one point among six entries with
												// level ids 100 to 105. The first entry is a header
												// whose null flag and null level mark it as not
												// selectable.
												PanelRenderer.knowledgePoints = 1;

												PanelRenderer.items.clear();
												PanelRenderer.levels.clear();
												PanelRenderer.flags.clear();

												PanelRenderer.items.add(Config.loadString(71));
												PanelRenderer.flags.add(null);
												PanelRenderer.levels.add(null);

												PanelRenderer.items.add(Config.loadString(78));
												// items, flags and levels are filled in step, so one
												// index refers to the same entry in all three lists.
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 100));

												PanelRenderer.items.add(Config.loadString(79));
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 101));

												PanelRenderer.items.add(Config.loadString(80));
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 102));

												PanelRenderer.items.add(Config.loadString(81));
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 103));

												PanelRenderer.items.add(Config.loadString(83));
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 105));

												PanelRenderer.items.add(Config.loadString(82));
												PanelRenderer.flags.add(Boolean.FALSE);
												PanelRenderer.levels.add(new Byte((byte) 104));

											break;

											case 1:

												// Step 1 allows as many picks as the unit's
												// armorBase. An entry is listed only when the unit's
												// raw stat is above -1, and the group headed by
												// string 44 appears only when baseMaxMp is positive.
												PanelRenderer.knowledgePoints = PanelRenderer.player.armorBase;

												PanelRenderer.items.clear();
												PanelRenderer.levels.clear();
												PanelRenderer.flags.clear();

												PanelRenderer.items.add(Config.loadString(41));
												PanelRenderer.levels.add(null);

												if (PanelRenderer.player.getStat((byte) 22, false) > -1) {
													PanelRenderer.items.add(Config.loadString(125));
													PanelRenderer.levels.add(new Byte((byte) 22));
												}
												if (PanelRenderer.player.getStat((byte) 23, false) > -1) {
													PanelRenderer.items.add(Config.loadString(126));
													PanelRenderer.levels.add(new Byte((byte) 23));
												}
												if (PanelRenderer.player.getStat((byte) 21, false) > -1) {
													PanelRenderer.items.add(Config.loadString(124));
													PanelRenderer.levels.add(new Byte((byte) 21));
												}
												if (PanelRenderer.player.getStat((byte) 26, false) > -1) {
													PanelRenderer.items.add(Config.loadString(129));
													PanelRenderer.levels.add(new Byte((byte) 26));
												}
												if (PanelRenderer.player.getStat((byte) 27, false) > -1) {
													PanelRenderer.items.add(Config.loadString(130));
													PanelRenderer.levels.add(new Byte((byte) 27));
												}
												if (PanelRenderer.player.getStat((byte) 25, false) > -1) {
													PanelRenderer.items.add(Config.loadString(128));
													PanelRenderer.levels.add(new Byte((byte) 25));
												}

												PanelRenderer.items.add(Config.loadString(42));
												PanelRenderer.levels.add(null);

												if (PanelRenderer.player.getStat((byte) 3, false) > -1) {
													PanelRenderer.items.add(Config.loadString(122));
													PanelRenderer.levels.add(new Byte((byte) 3));
												}
												if (PanelRenderer.player.getStat((byte) 4, false) > -1) {
													PanelRenderer.items.add(Config.loadString(123));
													PanelRenderer.levels.add(new Byte((byte) 4));
												}
												if (PanelRenderer.player.getStat((byte) 1, false) > -1) {
													PanelRenderer.items.add(Config.loadString(120));
													PanelRenderer.levels.add(new Byte((byte) 1));
												}
												if (PanelRenderer.player.getStat((byte) 2, false) > -1) {
													PanelRenderer.items.add(Config.loadString(121));
													PanelRenderer.levels.add(new Byte((byte) 2));
												}

												PanelRenderer.items.add(Config.loadString(43));
												PanelRenderer.levels.add(null);

												if (PanelRenderer.player.getStat((byte) 55, false) > -1) {
													PanelRenderer.items.add(Config.loadString(146));
													PanelRenderer.levels.add(new Byte((byte) 55));
												}
												if (PanelRenderer.player.getStat((byte) 54, false) > -1) {
													PanelRenderer.items.add(Config.loadString(145));
													PanelRenderer.levels.add(new Byte((byte) 54));
												}
												if (PanelRenderer.player.getStat((byte) 51, false) > -1) {
													PanelRenderer.items.add(Config.loadString(142));
													PanelRenderer.levels.add(new Byte((byte) 51));
												}
												if (PanelRenderer.player.getStat((byte) 52, false) > -1) {
													PanelRenderer.items.add(Config.loadString(143));
													PanelRenderer.levels.add(new Byte((byte) 52));
												}
												if (PanelRenderer.player.getStat((byte) 57, false) > -1) {
													PanelRenderer.items.add(Config.loadString(148));
													PanelRenderer.levels.add(new Byte((byte) 57));
												}
												if (PanelRenderer.player.getStat((byte) 53, false) > -1) {
													PanelRenderer.items.add(Config.loadString(144));
													PanelRenderer.levels.add(new Byte((byte) 53));
												}
												if (PanelRenderer.player.getStat((byte) 50, false) > -1) {
													PanelRenderer.items.add(Config.loadString(141));
													PanelRenderer.levels.add(new Byte((byte) 50));
												}
												if (PanelRenderer.player.getStat((byte) 56, false) > -1) {
													PanelRenderer.items.add(Config.loadString(147));
													PanelRenderer.levels.add(new Byte((byte) 56));
												}

												if (PanelRenderer.player.baseMaxMp > 0) {

													PanelRenderer.items.add(Config.loadString(44));
													PanelRenderer.levels.add(null);

													if (PanelRenderer.player.getStat((byte) 39, false) > -1) {
														PanelRenderer.items.add(Config.loadString(140));
														PanelRenderer.levels.add(new Byte((byte) 39));
													}
													if (PanelRenderer.player.getStat((byte) 30, false) > -1) {
														PanelRenderer.items.add(Config.loadString(131));
														PanelRenderer.levels.add(new Byte((byte) 30));
													}
													if (PanelRenderer.player.getStat((byte) 31, false) > -1) {
														PanelRenderer.items.add(Config.loadString(132));
														PanelRenderer.levels.add(new Byte((byte) 31));
													}
													if (PanelRenderer.player.getStat((byte) 32, false) > -1) {
														PanelRenderer.items.add(Config.loadString(133));
														PanelRenderer.levels.add(new Byte((byte) 32));
													}
													if (PanelRenderer.player.getStat((byte) 34, false) > -1) {
														PanelRenderer.items.add(Config.loadString(135));
														PanelRenderer.levels.add(new Byte((byte) 34));
													}
													if (PanelRenderer.player.getStat((byte) 33, false) > -1) {
														PanelRenderer.items.add(Config.loadString(134));
														PanelRenderer.levels.add(new Byte((byte) 33));
													}
													if (PanelRenderer.player.getStat((byte) 35, false) > -1) {
														PanelRenderer.items.add(Config.loadString(136));
														PanelRenderer.levels.add(new Byte((byte) 35));
													}
													if (PanelRenderer.player.getStat((byte) 36, false) > -1) {
														PanelRenderer.items.add(Config.loadString(137));
														PanelRenderer.levels.add(new Byte((byte) 36));
													}
													if (PanelRenderer.player.getStat((byte) 38, false) > -1) {
														PanelRenderer.items.add(Config.loadString(139));
														PanelRenderer.levels.add(new Byte((byte) 38));
													}
													if (PanelRenderer.player.getStat((byte) 37, false) > -1) {
														PanelRenderer.items.add(Config.loadString(138));
														PanelRenderer.levels.add(new Byte((byte) 37));
													}
												}

												// section headers have no level and cannot be selected
												for (int i2=0; i2<PanelRenderer.items.size; i2++) {

													if (PanelRenderer.levels.get(i2) == null) {

														PanelRenderer.flags.add(null);
													}

													else {

														PanelRenderer.flags.add(Boolean.FALSE);
													}
												}

											break;


											case 2:

												// Step 2 runs only for units with a positive stat
												// 60. sizeCode 16 gets two spell picks and every
												// other code gets one.
												if (PanelRenderer.player.getStat((byte) 60, false) > 0) {
												
													if (PanelRenderer.player.sizeCode == 16) {
														
														PanelRenderer.knowledgePoints = 2;
													}
													
													else {
														
														PanelRenderer.knowledgePoints = 1;
													}
												
													// This list fixes both which spell ids can be
													// offered and the order they are offered in.
													ObjectList knownSpells = new ObjectList(41, 5);

													knownSpells.add(new Byte((byte) 13));
													knownSpells.add(new Byte((byte) 29));
													knownSpells.add(new Byte((byte) 14));
													knownSpells.add(new Byte((byte) 21));
													knownSpells.add(new Byte((byte) 7));
													knownSpells.add(new Byte((byte) 28));
													knownSpells.add(new Byte((byte) 9));
													knownSpells.add(new Byte((byte) 8));
													knownSpells.add(new Byte((byte) 35));
													knownSpells.add(new Byte((byte) 38));
													knownSpells.add(new Byte((byte) 37));
													knownSpells.add(new Byte((byte) 39));
													knownSpells.add(new Byte((byte) 36));
													knownSpells.add(new Byte((byte) 2));
													knownSpells.add(new Byte((byte) 4));
													knownSpells.add(new Byte((byte) 3));
													knownSpells.add(new Byte((byte) 1));
													knownSpells.add(new Byte((byte) 0));
													knownSpells.add(new Byte((byte) 34));
													knownSpells.add(new Byte((byte) 30));
													knownSpells.add(new Byte((byte) 6));
													knownSpells.add(new Byte((byte) 18));
													knownSpells.add(new Byte((byte) 20));
													knownSpells.add(new Byte((byte) 5));
													knownSpells.add(new Byte((byte) 33));
													knownSpells.add(new Byte((byte) 16));
													knownSpells.add(new Byte((byte) 41));
													knownSpells.add(new Byte((byte) 22));
													knownSpells.add(new Byte((byte) 11));
													knownSpells.add(new Byte((byte) 12));
													knownSpells.add(new Byte((byte) 24));
													knownSpells.add(new Byte((byte) 26));
													knownSpells.add(new Byte((byte) 23));
													knownSpells.add(new Byte((byte) 25));

													for (int i2=0; i2<PanelRenderer.knowledgePoints; i2++) {

														HelpPanel.show(MapRenderer.canvas, new StringRows("", new String[][] { new String[] { "", Config.loadString(177) } }), -1, -1);

														ObjectList availableSpells = new ObjectList();
			
														for (int index=0; index<knownSpells.size; index++) {
				
															Byte spell = (Byte) knownSpells.get(index);
															// A spell is offered when the unit's stat for the
															// spell's column-5 table entry reaches its column-7
															// entry, the unit does not already hold it, it was
															// not picked earlier in this panel, and its column-5
															// entry is not 39.
															byte spellDomain = Glyph.getTableEntry(spell.byteValue(), (byte) 5);
																
															if (
																(PanelRenderer.player.getStat(spellDomain, true) >= Glyph.getTableEntry(spell.byteValue(), (byte) 7)) &&
																(PanelRenderer.player.inventory2.indexOf( spell ) == -1) &&
																(PanelRenderer.notes.indexOf(spell) == -1) &&
																(spellDomain != 39)
															) {
																
																availableSpells.add(spell);
															}
														}
			
														if (availableSpells.size != 0) {

															byte spellId = BoardView.pickOption(PanelRenderer.player, availableSpells, Config.loadString(30));

															if (spellId != -1) {

																PanelRenderer.notes.add(new Byte(spellId));
															}

															else {

																// nothing picked: ask again for this slot
																i2--;
																HelpPanel.show(MapRenderer.canvas, new StringRows("", new String[][] { new String[] { "", Config.loadString(176) } }), -1, -1);
															}
														}
			
														else {

															// With nothing left to offer, the slot is used up
															// after message 175 and is not retried.
															HelpPanel.show(MapRenderer.canvas, new StringRows("", new String[][] { new String[] { "", Config.loadString(175) } }), -1, -1);
														}
													}
													
													// Picks go into inventory2 only after all slots are
													// done. The undo branch removes them again using the
													// same notes list.
													PanelRenderer.player.inventory2.addAll(PanelRenderer.notes);
												}

												// Step 2 jumps straight to 3, so the drawPanel and
												// input block below runs only after steps 0 and 1.
												PanelRenderer.unusedIndex = 3;

											break;

											default:

											break;
										}

										if (PanelRenderer.unusedIndex != 3) {

											PanelRenderer.drawPanel();

											// The key loop marks chosen entries by setting their
											// flags to Boolean.TRUE. The scan below checks by
											// identity, so only that shared constant counts as a
											// choice.
											new KeyRepeater(400, 150, 1500).runLoop((byte) 6);

											for (int i2=0; i2<PanelRenderer.flags.size; i2++) {

												if (PanelRenderer.flags.get(i2) == Boolean.TRUE) {

													// In step 0 only selectedLevel is kept, so if
													// several entries were flagged, the last one is the
													// one the summary and the undo refer to.
													if (PanelRenderer.unusedIndex == 0) {

														PanelRenderer.selectedLevel = ((Byte) PanelRenderer.levels.get(i2)).byteValue();

														PanelRenderer.player.setStat(PanelRenderer.selectedLevel, PanelRenderer.player.getStat(PanelRenderer.selectedLevel, false) + 1);
													}

													else if (PanelRenderer.unusedIndex == 1) {

														// Step 1 records every raised skill in detailList,
														// so the summary and the undo can find each one.
														PanelRenderer.detailList.add(PanelRenderer.levels.get(i2));

														byte skillId = ((Byte) PanelRenderer.levels.get(i2)).byteValue();
														PanelRenderer.player.setStat(skillId, PanelRenderer.player.getStat(skillId, false) + 1);
													}
												}
											}

											PanelRenderer.unusedIndex++;
										}

										if (PanelRenderer.unusedIndex == 3) {

											StringBuffer outStr = new StringBuffer();
											ObjectList linked = new ObjectList();

											outStr.setLength(0);
											// The summary shows the health gain, and the mana gain
											// only for units with a positive baseMaxMp.
											outStr.append(Config.loadString(91)).append(Config.TAB_MARKER).append("+").append(healthBonus).append(Config.LINE_BREAK);

											if (PanelRenderer.player.baseMaxMp > 0) {

												outStr.append(Config.loadString(92)).append(Config.TAB_MARKER).append("+").append(manaBonus);
											}

											linked.add(new String[] { Config.loadString(170), outStr.toString() });
											linked.add(new String[] { Config.loadString(71), Config.getAttributeName(PanelRenderer.selectedLevel) + Config.TAB_MARKER + "-> " + PanelRenderer.player.getStat(PanelRenderer.selectedLevel, false) });

											outStr.setLength(0);

											for (int i2=0; i2<PanelRenderer.detailList.size; i2++) {

												byte dataId = ((Byte) PanelRenderer.detailList.get(i2)).byteValue();
												outStr.append(Config.getAttributeName(dataId)).append(Config.TAB_MARKER).append("-> ").append(PanelRenderer.player.getStat(dataId, false)).append(Config.LINE_BREAK);
											}

											linked.add(new String[] { Config.loadString(40), outStr.toString() });

											// The spell section is added only when spells were
											// picked, so a unit without spells sees no empty
											// section.
											if (PanelRenderer.notes.size > 0) {
												
												outStr.setLength(0);
												
												for (int i2=0; i2<PanelRenderer.notes.size; i2++) {
													
													outStr.append(Glyph.loadText(((Byte) PanelRenderer.notes.get(i2)).byteValue()));
													
													if (i2 != (PanelRenderer.notes.size - 1)) {
														
														outStr.append(Config.LINE_BREAK);
													}
												}
												
												linked.add(new String[] { Config.loadString(173), outStr.toString() });
											}

											String[][] displayData = new String[linked.size][];

											for (int i2=0; i2<displayData.length; i2++) {

												displayData[i2] = (String[]) linked.get(i2);
											}

											StringRows displayRecord = new StringRows(Config.loadString(43), displayData);

											PanelRenderer.items.clear();
											PanelRenderer.levels.clear();
											PanelRenderer.flags.clear();

											String[] responseSet = new String[] { Config.loadString(184), Config.loadString(174), Config.loadString(186) };
											boolean compiled = false;

											// The menu repeats until the player confirms, which
											// ends the whole panel, or restarts. Reviewing shows
											// the summary over a black-filled panel area and then
											// asks again.
											while (! compiled) {

												PanelRenderer.drawPanel();
												
												MapRenderer.canvas.repaint();

												String response = OptionMenu.show((byte) 1, -1, PanelRenderer.originY + 43 + 3 + 20, MapRenderer.canvas, Config.loadString(184) + "?", responseSet);

												if (response.equals(Config.loadString(184))) {

													compiled = true;
													finished = true;
												}

												else if (response.equals(Config.loadString(174))) {

													PanelRenderer.graphics.setColor(0);
													PanelRenderer.graphics.fillRect(PanelRenderer.originX, PanelRenderer.originY, 176, 176);

													HelpPanel.show(MapRenderer.canvas, displayRecord, -1, -1);
												}

												else {

													// undo every choice and start over
													PanelRenderer.player.setStat(PanelRenderer.selectedLevel, PanelRenderer.player.getStat(PanelRenderer.selectedLevel, false) - 1);

													for (int i2=0; i2<PanelRenderer.detailList.size; i2++) {

														byte attrIndex = ((Byte) PanelRenderer.detailList.get(i2)).byteValue();
														PanelRenderer.player.setStat(attrIndex, PanelRenderer.player.getStat(attrIndex, false) - 1);
													}
													
													for (int i2=0; i2<PanelRenderer.notes.size; i2++) {
														
														PanelRenderer.player.inventory2.remove(PanelRenderer.notes.get(i2));
													}
													
													// Restarting sets the step back to 0 and clears the
													// lists, so the outer loop rebuilds step 0 from
													// scratch. Step 0 resets its own item list again
													// when it runs.
													PanelRenderer.unusedIndex = 0;
													compiled = true;
													PanelRenderer.detailList.clear();
													PanelRenderer.flags.clear();
													PanelRenderer.notes.clear();
													PanelRenderer.levels.clear();
												}
											}
										}
									}

									// Clearing the static references releases the panel image and
									// the unit, and leaves PanelRenderer empty for the next
									// level-up.
									PanelRenderer.panelImage = null;
									PanelRenderer.player = null;
									PanelRenderer.graphics = null;
									PanelRenderer.items = null;
									PanelRenderer.levels = null;
									PanelRenderer.flags = null;
									PanelRenderer.detailList = null;
									PanelRenderer.notes = null;

									MapRenderer.redraw(false, true);
								}

								else {

									continue;
								}
							}
							
							// The stage advances once per action, after every unit has been
							// checked.
							SaveManager.stage += xpInc;
						}
						break;


						case 18: {

							ObjectList report = new ObjectList();
							ObjectList units = SaveManager.getReadyUnits();

							for (int i=0; i<units.size; i++) {

								StringBuffer line = new StringBuffer();
								UnitData unit = (UnitData) units.get(i);
								boolean healed = false;

								if (unit.hp < unit.baseMaxHp) {

									// Each ready unit below its maximum regains 2d4 + 8 + twice
									// its modifier, scaled up by the same tierScore/10 bonus as
									// the single-unit heal. A roll of 5 with a modifier of 1 gives
									// 15, which is cut to 10 when the unit has 20 of 30 hp.
									int gain = Config.rollDice(2, 4) + 8 + 2 * UnitData.modifier(unit.getStat((byte) 101, true));
									int bonusLevel;

									if ((bonusLevel = SaveManager.getBestUnit((byte) 3).getStat((byte) 3, true)) > 0) {

										gain += gain * UnitData.tierScore(bonusLevel) / 10;
									}

									if (unit.hp + gain > unit.baseMaxHp) {

										gain = unit.baseMaxHp - unit.hp;
									}

									unit.setHp(unit.hp + gain);
									line.append(Config.loadString(117)).append(gain).append(" ").append(Config.loadString(91));
									healed = true;
								}

								// Mana uses the same roll with a different stat's modifier and no
								// bonus, and it is also capped at the remaining gap.
								if (unit.mp < unit.baseMaxMp) {

									int gain = Config.rollDice(2, 4) + 8 + 2 * UnitData.modifier(unit.getStat((byte) 104, true));

									if (unit.mp + gain > unit.baseMaxMp) {

										gain = unit.baseMaxMp - unit.mp;
									}

									unit.setMp(unit.mp + gain);

									// The prefix string 117 is written once per unit, so hp and mp
									// gains share one sentence joined by a comma.
									if (! healed) {

										line.append(Config.loadString(117));
									}

									else {

										line.append(", ");
									}

									line.append(gain).append(" ").append(Config.loadString(92));
								}

								if (line.length() > 0) {

									line.append(".");
									String[] row = new String[2];
									row[0] = unit.name;
									row[1] = line.toString();
									report.add(row);
								}

								else {

									line.append(".");
									String[] row = new String[2];
									row[0] = unit.name;
									// A unit that gained nothing gets string 116 instead of an
									// empty line, so every ready unit has a row in the report.
									row[1] = Config.loadString(116);
									report.add(row);
								}
							}

							String[][] displayData = new String[report.size][];

							for (int i=0; i<displayData.length; i++) {

								displayData[i] = (String[]) report.get(i);
							}

							MapRenderer.redraw(false, false);
							HelpPanel.show(MapRenderer.canvas, new StringRows("", displayData), -1, -1);
							MapRenderer.redraw(false, true);
						}
						break;

						case 20: {
				
							// The spell id comes from short slot 14. Its column-5 table entry
							// decides which units learn it: those whose raw stat for that entry is
							// positive.
							byte skillIndex = (byte) actions[j].getShort((byte) 14);
							byte divisionIndex = Glyph.getTableEntry(skillIndex, (byte) 5);

							for (int i=0; i<SaveManager.countUnits(); i++) {

								UnitData unit = SaveManager.getUnit(i);

								if (unit.getStat(divisionIndex, false) > 0) {
									
									unit.inventory2.add(new Byte(skillIndex));
								}
							}
						}
						break;

						case 21:
				
							Config.moveGroupTo(SaveManager.getActiveUnit());
							
						break;

						case 22:

							// The bitwise OR only sets bits, so repeating the action with the same
							// value leaves the seed unchanged.
							SaveManager.seed |= actions[j].getShort((byte) 15);

						break;

						case 24:

							InventoryScreen.openScreen(MapRenderer.canvas, -1, -1, actions[j].getObject((byte) 5), (byte) 3);
						
						break;

						case 25:

							// Short slot 16 is narrowed to a byte before it is passed to the menu.
							NameEntryScreen.showMenu((byte) actions[j].getShort((byte) 16), false);

						break;

						default: throw new RuntimeException("Error: " + actions[j].type);
					}
					
					// queue the visual effects for this action
					switch (actions[j].type) {
						
						// Queues record 1 with keys 11, 12, 0, 3, 4 and 24. The position int is
						// split with Creature.highByte and lowByte for two coordinate pairs, and
						// bits 16 to 23 are taken directly: for position 0x030507 the last value
						// is 3.
						case 0: {

							int position = ((Integer) actions[j].getObject((byte) 6)).intValue();
							String caption = Config.getNameById(actions[j].getShort((byte) 3));

							byte[] keys = { 11, 12, 0, 3, 4, 24 };
							Object[] values = new Object[6];

							values[0] = new Short((short) Creature.highByte(position));
							values[1] = new Short((short) Creature.lowByte(position));
							values[2] = new Short((short) 4);
							values[3] = new Short((short) Creature.highByte(position));
							values[4] = new Short((short) Creature.lowByte(position));
							values[5] = new Short((byte) ((position & 0xff0000) >> 16));

							outEffect.add(new SlotMap((byte) 1, keys, values));

							// The caption record is queued only when the name for short slot 3 is
							// non-empty.
							if (caption.length() > 0) {

								outEffect.add(new SlotMap((byte) 7, new byte[] { 7, 8 }, new Object[] { new Short(actions[j].getShort((byte) 3)), new Short(actions[j].getShort((byte) 10)) }));
							}
						}
						break;

						case 1: {

							byte nextState = 0;
							ItemContainer container = (ItemContainer) actions[j].getObject((byte) 5);
							byte targetState = (byte) actions[j].getShort((byte) 9);

							// Short slot 0 picks how the next state is computed from the
							// container's typeId and count. Mode 0 steps forward and wraps to 0
							// past count (typeId 2, count 2 gives 0). Mode 1 takes slot 9
							// directly. Mode 2 steps forward, or gives 0 past count. Mode 3 gives
							// slot 9 only when it is exactly the next state, and 0 otherwise.
							switch (actions[j].getShort((byte) 0)) {

								case 0:

									if (container.typeId + 1 > container.count) {

										nextState = 0;
										break;
									}

									nextState = (byte) (container.typeId + 1);

								break;

								case 1:

									nextState = targetState;

								break;

								case 2:

									if (container.typeId + 1 <= container.count) {

										nextState = (byte) (container.typeId + 1);
									}

								break;

								case 3:

									if (container.typeId + 1 == targetState) {

										nextState = targetState;
									}

								break;

								default: throw new RuntimeException("Could not handle setStateType " + actions[j].getShort((byte) 0));
							}

							outEffect.add(new SlotMap((byte) 2, new byte[] { 9, 6 }, new Object[] { container, new Short((short) nextState) }));
						}
						break;

						case 4: {

							// Item records refer to the item by its index in
							// DataLoader.tertiaryTable, and to the place by the map position the
							// caller passed in, narrowed to short.
							short itemId = DataLoader.tertiaryTable.indexOf(actions[j].getObject((byte) 4));
							outEffect.add(new SlotMap((byte) 4, new byte[] { 11, 12, 9, 1 }, new Object[] { new Short((short) mapPosX), new Short((short) mapPosY), null, new Short(itemId) }));
						}
						break;

						case 5: {

							short itemId = DataLoader.tertiaryTable.indexOf(actions[j].getObject((byte) 4));
							outEffect.add(new SlotMap((byte) 3, new byte[] { 11, 12, 9, 1 }, new Object[] { new Short((short) mapPosX), new Short((short) mapPosY), null, new Short(itemId) }));
						}
						break;

						case 7:

							outEffect.add(new SlotMap((byte) 8, new byte[] { 22, 21 }, new Short[] { new Short(actions[j].getShort((byte) 10)), new Short(actions[j].getShort((byte) 3)) }));

						break;

						case 8:

							outEffect.add(new SlotMap((byte) 9, new byte[] { 22 }, new Short[] { new Short(actions[j].getShort((byte) 10)) }));

						break;

						case 10: {

							Pawn monster = (Pawn) actions[j].getObject((byte) 7);

							// The spawn record is queued only for a monster whose baseMaxHp is
							// positive.
							if (monster.baseMaxHp > 0) {

								int position = ((Integer) actions[j].getObject((byte) 6)).intValue();
								outEffect.add(new SlotMap((byte) 13, new byte[] { 11, 12, 2 }, new Object[] { new Short((short) Creature.highByte(position)), new Short((short) Creature.lowByte(position)), new Short(DataLoader.quinaryTable.indexOf(actions[j].getObject((byte) 7))) }));
							}
						}
						break;

						case 12:

							outEffect.add(new SlotMap((byte) 14, null, null));

						break;

						case 13: {

							// The creature's current map position is looked up at execute time,
							// and the amount from short slot 1 is stored negated.
							byte[] position = MapRenderer.currentMap.findEntityPosition((Creature) actions[j].getObject((byte) 7));
							outEffect.add(new SlotMap((byte) 6, new byte[] { 11, 12, 2, 5 }, new Object[] { new Short(position[0]), new Short(position[1]), new Short(DataLoader.quinaryTable.indexOf(actions[j].getObject((byte) 7))), new Short((short) -actions[j].getShort((byte) 1)) }));
						}
						break;

						case 19:

							outEffect.add(new SlotMap((byte) 18, new byte[] { 2, 27 }, new Object[] { new Short(DataLoader.quinaryTable.indexOf(actions[j].getObject((byte) 7))), new Short(actions[j].getShort((byte) 13)) }));

						break;

						case 22:

							// Type 22 also changed SaveManager.seed in the first pass; this record
							// carries no keys or values.
							outEffect.add(new SlotMap((byte) 20, new byte[0], new Object[0]));

						break;

						case 23:

							outEffect.add(new SlotMap((byte) 19, new byte[] { 8 }, new Object[] { new Short(actions[j].getShort((byte) 10)) }));

						break;

						default:

						break;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Evaluated once at the start of execute; actions run only when allSatisfied returns true.
	 */
	public ConditionSet condition;
	public byte type = 1;
	/**
	 * Starts empty, so a step built with the protected constructor runs no actions.
	 */
	public Attributes[] actions = new Attributes[0];
	/**
	 * collectSteps matches steps on this header's kind and children.
	 */
	public Header trigger;
	public short stepIndex;
}
