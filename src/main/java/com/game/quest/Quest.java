/*
 * Wraps a quest record and turns its stored fields into display text. resolveValue handles the
 * "target" and "name" properties itself and passes every other property to the superclass. The
 * target text is chosen by questStatus; when no status rule applies, it is built from the single
 * objective entry. isBefore orders quests by category rank, then by the number in the quest id.
 */
package com.game.quest;

import com.game.core.Strings;
import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.base.GameEntity;
import com.game.util.GameUtils;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public final class Quest extends GameEntity {

	public static String[] CATEGORY_NAMES = { "trunk", "branch", "class", "family" }; 
	/**
	 * Filled once by the static block: trunk is 1, branch 2, class 3 and family 4.
	 */
	public static Hashtable CATEGORY_RANK = new Hashtable();
	
	static {
		for (int i=0; i<CATEGORY_NAMES.length; ++i) {
			CATEGORY_RANK.put(CATEGORY_NAMES[i], i+1);
		}
	}
	
	@Override
	public Object resolveValue(String name) {
		if (name.equals("target")) {			
			int status = getIntOrDefault("questStatus");
			
			// Status 2 is the value isCompleted treats as done, so the text names the deliverer,
			// falling back to the actor's name from ActorManager when the entity has none.
			if (status == 2) {
				String targetText = Strings.get("STR_COMPLETE") + "<br/>";				
				GameEntity obj = getSubEntity("deliverer");
				String name2 = obj.getName();
				if (Utils.isNullOrEmpty(name2)) {
					String delivererId = obj.getGId();
					Actor npc = ActorManager.getInstance().findById(delivererId);
					if (npc != null) {
						name2 = npc.getName();
					}
				}
				String content = String.format(Strings.get("STR_SUBMIT_TO"), new Object[] { GameUtils.buildXmlTag(name2, "green") });
				return targetText + content; 
			}			
			
			if (status == 3) {
				return Strings.get("STR_FAIL");
			}
			
			// Status 10 is the value setAvailable stores, so an available quest points the player
			// to its giver.
			if (status == 10) {
				// build the target text
				String content = String.format(Strings.get("STR_TALK_WITH_NPC"), new Object[] { GameUtils.buildXmlTag(getGiverName(), "green") } );
				return content;
			}
			
			if (status == 11) {
				String targetText = "";
				int level = getInt2("level");
				targetText += getName() + "<br/>";				
				String content = String.format(Strings.get("STR_CAN_ACCEPTED"), new Object[] { level } );
				return targetText + content; 
			}			
			
			return buildObjectiveText();
		} else if (name.equals("name")) {
			String name2 = getText("name");

			// For a "class" quest with completeStep 3 and loopLimit 5, the name gains a second
			// line holding "3/5". A negative step or a limit of zero leaves the name unchanged.
			if (super.getType().equals("class")) {
				int cc = getInt2("completeStep");
				int ll = getInt2("loopLimit");
				if (cc >= 0 && ll > 0) {
					name2 += "<br/>" + String.format(Strings.get("STR_LOOP"), new Object[] { cc + "/" + ll });
				}
			}
			return name2;
		}
		
		return super.resolveValue(name);
	}
	
	/**
	 * Handles exactly one objective. More than one logs a warning and returns an empty string,
	 * none at all returns the talk-to-giver text, and a first entry that is not a GameEntity also
	 * gives an empty string.
	 */
	private String buildObjectiveText() {
		ArrayList objectives = getList("objectives");
		String objectiveText = "";
		
		if (objectives != null && objectives.size() > 0) {
			if (objectives.size() == 1) {
				
				Object firstObjective = objectives.get(0);
				if (firstObjective instanceof GameEntity) {
					GameEntity objective = (GameEntity)firstObjective;
					
					String objTxt = objective.getText("text");

					String name = GameUtils.buildXmlTag(objective.getText("name"), "green");
					String nameKey = objective.getText("key");
					String name2 = GameUtils.buildXmlTag(objective.getText("name2"), "green");
					String nameKey2 = objective.getText("key2");
					
					int value = objective.getInt2("value");
					int curr = objective.getInt2("curr");
					if (curr < 0) {
						curr = 0;
					}
					
					// "name2" is replaced before "name" because "name" is its prefix; in the other
					// order, "name2" would become the first name followed by a stray "2".
					objectiveText = objTxt.replace("name2", name2.trim());
					objectiveText = objectiveText.replace("name", name.trim());
					objectiveText = objectiveText.replace("value", value + "");
					objectiveText = objectiveText.replace("curr", curr + "");
					
					while (objectiveText.indexOf('[') >= 0) {
						objectiveText = objectiveText.replace("[", "");
					}
					
					while (objectiveText.indexOf(']') >= 0) {
						objectiveText = objectiveText.replace("]", "");
					}
				}
			} else {
				AppLog.warn(this, "配置错误！任务目标数量大于1，请修改任务配置！ questId: " + this.getText("questId"));
			}
		} else {
			String content = String.format(Strings.get("STR_TALK_WITH_NPC"), new Object[] { GameUtils.buildXmlTag(getGiverName(), "green") } );
			return content;
		}
		
		return objectiveText;
	}
	
	/**
	 * Returns an empty string when there is no giver entry. If the giver's own name is empty, the
	 * name is looked up by id and stays empty when no actor matches.
	 */
	private String getGiverName() {
		GameEntity giver = getSubEntity("giver");
		String name = "";
		
		if (giver == null) {
			return name;
		}
		
		name = giver.getName();
		if (Utils.isNullOrEmpty(name)) {
			String giverId = giver.getGId();
			Actor npc = ActorManager.getInstance().findById(giverId);
			if (npc != null) {
				name = npc.getName();
			}
		}
		
		return name;
	}
	
        public boolean isBefore(Quest anotherQuest) {
            String myType = super.getType();
            String anotherType = anotherQuest.getType();

            // Types missing from CATEGORY_RANK rank 10, after every listed category.
            int myRank = 10, anotherRank = 10;

            if (CATEGORY_RANK.get(myType) != null) {
                myRank = (Integer)CATEGORY_RANK.get(myType);
            }

            if (CATEGORY_RANK.get(anotherType) != null) {
                anotherRank = (Integer)CATEGORY_RANK.get(anotherType);
            }

            // True when the other quest has the lower rank; on equal ranks the id numbers decide.
            // For example, two "branch" quests numbered 12 (this one) and 7 give true.
            if (anotherRank < myRank) {
                return true;
            } else if (anotherRank == myRank) {
                String myId = this.getText("questId");
                // The number is parsed from everything after the first six characters of questId.
                int myNumber = Integer.parseInt(myId.substring(6));

                String anotherId = anotherQuest.getText("questId");
                int anotherNumber = Integer.parseInt(anotherId.substring(6));

                if (anotherNumber < myNumber) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }

    public String getQuestId() { return this.getText("questId"); }

    public int getStatus() { return this.getIntOrDefault("questStatus"); }

    public void setAvailable() { this.setProperty("questStatus", 10); }

    public boolean isCompleted() { return this.getIntOrDefault("questStatus") == 2; }

    @Override
    public int getLevel() {
        return getInt2("level");
    }

    @Override
    public String getType() {
        return super.getType();
    }
}
