/*
 * Runnable that fills GearManager's template tables from the .ddf files under template/, after
 * first loading the interface scene index. Every table goes through the same steps: if the
 * manager's getter returns null, a TemplateCatalog is built for one file, loaded, and handed to
 * the paired setter, with a log line before and after. A table already present is left as it is,
 * so a second run only loads what is still missing. Only after the last block does it toggle flag
 * 1 on the shared StateFlags owner, which ResourcePreloader waits for before it reads the
 * vehicleBook table.
 */
package com.game.download;

import com.game.config.GearManager;
import com.game.login.RiskSceneController;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;

import java.util.Iterator;

/** 模板数据线程 */
final class TemplateLoader implements Runnable {
	final StateFlags owner;

	/**
	 * The owner is shared with ResourcePreloader; toggling flag 1 on it is this loader's only
	 * output besides the manager's tables and RiskSceneController.attrNames.
	 */
	TemplateLoader(StateFlags owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		AppLog.info("加载  runStartBeforeMain 开始");

		// Loaded on every run, unlike the tables below, each of which is skipped once set.
		ParkerGame.loadSceneIndex("template/interfaceconfig.cfg");

		final GearManager manager = GearManager.getInstance();

		// Every block hands its catalog to the manager only after load() returns, so from this
		// class a non-null table has always finished loading.
		if (manager.getGearCostTable() == null) {
			AppLog.info(this, "开始初始化 spells.ddf");

			// File names don't line up with setter names: spells.ddf is stored as the gear cost
			// table, and readers must use the getter paired with each setter here.
			TemplateCatalog table = new TemplateCatalog("template/spells.ddf");
			table.load();
			manager.setGearCostTable(table);

			AppLog.info(this, "初始化 spells.ddf完成");
		}

		// Each guard looks only at its own slot, so this block runs whether or not the one above
		// loaded anything.
		if (manager.getErrorInfoTable() == null) {
			AppLog.info(this, "开始加载error.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/error.ddf");
			table.load();
			manager.setErrorInfoTable(table);

			AppLog.info(this, "加载error.ddf模板完成！");
		}

		if (manager.getConfigTable() == null) {
			AppLog.info(this, "开始加载dicts.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/dicts.ddf");
			// initTables is called only in this branch, so only while the config table is unset,
			// and before the dicts catalog is loaded and stored; the spells and error tables are
			// already set when it runs.
			manager.initTables();
			table.load();
			manager.setConfigTable(table);
			DataObject names = table.getRecordFrom("Property", "Property"); // the attributes' names, by key (a mount book's reward names one)
			// Copies each key of the Property record, with its value, into
			// RiskSceneController.attrNames, so those names are filled only in the pass that loads
			// dicts.ddf.
			for (Iterator<String> keys = names.keys(); keys.hasNext();) {
				String key = keys.next();
				RiskSceneController.attrNames.put(key, names.get(key));
			}

			AppLog.info(this, "加载dicts.ddf模板完成！");
		}

		if (manager.getSkillSpellTable() == null) {
			AppLog.info(this, "开始加载items.ddf模板");

			// items.ddf becomes the skill spell table, again found by its setter rather than its
			// file name.
			TemplateCatalog table = new TemplateCatalog("template/items.ddf");
			table.load();
			manager.setSkillSpellTable(table);

			AppLog.info(this, "加载items.ddf模板完成！");
		}

		if (manager.getValueTable() == null) {
			AppLog.info(this, "开始加载actionParam.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/action_params.ddf");
			table.load();
			manager.setValueTable(table);

			AppLog.info(this, "加载actionParam.ddf模板完成！");
		}

		if (manager.getVehicleGradeTable() == null) {
			AppLog.info(this, "开始加载instances.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/instances.ddf");
			table.load();
			manager.setVehicleGradeTable(table);

			AppLog.info(this, "加载instances.ddf模板完成！");
		}

		if (manager.getGearValueTable() == null) {
			AppLog.info(this, "开始加载effects.ddf模板...");

			TemplateCatalog table = new TemplateCatalog("template/effects.ddf");
			table.load();
			manager.setGearValueTable(table);

			AppLog.info(this, "加载effects.ddf模板完成。");
		}

		if (manager.getGearSlotTable() == null) {
			AppLog.info(this, "开始加载npcs.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/npcs.ddf");
			table.load();
			manager.setGearSlotTable(table);

			AppLog.info(this, "加载npcs.ddf模板完成!");
		}

		if (manager.getGearCreatorTable() == null) {
			AppLog.info(this, "开始加载collections.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/collections.ddf");
			table.load();
			manager.setGearCreatorTable(table);

			AppLog.info(this, "加载collections.ddf模板完成！");
		}

		if (manager.getItemTable() == null) {
			AppLog.info(this, "开始加载questline.ddf模板");

			// One catalog fills two slots; since only getItemTable is tested, the gear source slot
			// is set only in the same pass that sets the item table.
			TemplateCatalog table = new TemplateCatalog("template/questline.ddf");
			table.load();
			manager.setItemTable(table);
			manager.setGearSourceTable(table); // the conversations that TaskManager reads (getGearSource)

			AppLog.info(this, "加载questline.ddf模板完成！");
		}

		if (manager.getServiceTable() == null) {
			AppLog.info(this, "开始加载vipservices.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/vipservices.ddf");
			table.load();
			manager.setServiceTable(table);

			AppLog.info(this, "加载vipservices.ddf模板完成！");
		}

		if (manager.getPetTable() == null) {
			AppLog.info(this, "开始加载music.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/music.ddf");
			table.load();
			manager.setPetTable(table);

			AppLog.info(this, "加载music.ddf模板完成！");
		}

		// playerLimit.ddf goes to the mount table and, next, playerAttack.ddf to the vehicle
		// table; neither is the vehicleBook table ResourcePreloader reads.
		if (manager.getMountTable() == null) {
			AppLog.info(this, "开始加载playerLimit.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/playerLimit.ddf");
			table.load();
			manager.setMountTable(table);

			AppLog.info(this, "加载playerLimit.ddf模板完成！");
		}

		if (manager.getVehicleTable() == null) {
			AppLog.info(this, "开始加载playerAttack.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/playerAttack.ddf");
			table.load();
			manager.setVehicleTable(table);

			AppLog.info(this, "加载playerAttack.ddf模板完成！");
		}

		if (manager.getRunestoneValueTable() == null) {
			AppLog.info(this, "开始加载commondict.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/commondict.ddf");
			table.load();
			manager.setRunestoneValueTable(table);

			AppLog.info(this, "加载commondict.ddf模板完成！");
		}

		if (manager.getEquipTable() == null) {
			AppLog.info(this, "开始加载giftCharges.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/giftcharges.ddf");
			table.load();
			manager.setEquipTable(table);

			AppLog.info(this, "加载giftCharges.ddf模板完成！");
		}

		if (manager.getTitleTable() == null) {
			AppLog.info(this, "开始加载giftchain.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/giftChain.ddf");
			table.load();
			manager.setTitleTable(table);

			AppLog.info(this, "加载giftChain.ddf模板完成！");
		}

		if (manager.getMedalTable() == null) {
			AppLog.info(this, "开始加载giftconsume.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/giftconsume.ddf");
			table.load();
			manager.setMedalTable(table);

			AppLog.info(this, "加载giftconsume.ddf模板完成！");
		}

		if (manager.getTrainingTable() == null) {
			AppLog.info(this, "开始加载heavenbox.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/heavenbox.ddf");
			table.load();
			manager.setTrainingTable(table);

			AppLog.info(this, "加载heavenbox.ddf模板完成！");
		}

		if (manager.getMedalTable() == null) {
			AppLog.info(this, "开始加载giftconsume.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/giftconsume.ddf");
			table.load();
			manager.setMedalTable(table);

			AppLog.info(this, "加载giftconsume.ddf模板完成！");
		}

		if (manager.getSkillTable() == null) {
			AppLog.info(this, "开始加载vehicles.ddf模板");

			// vehicles.ddf becomes the skill table, separate from the vehicle table that holds
			// playerAttack.ddf.
			TemplateCatalog table = new TemplateCatalog("template/vehicles.ddf");
			table.load();
			manager.setSkillTable(table);

			AppLog.info(this, "加载vehicles.ddf模板完成！");
		}

		// The table ResourcePreloader walks for animation names, reading each record's appearance
		// field; it is set before flag 1 is toggled at the end.
		if (manager.getSkillEffectTable() == null) {
			AppLog.info(this, "开始加载vehicleBook.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/vehicleBook.ddf");
			table.load();
			manager.setSkillEffectTable(table);

			AppLog.info(this, "加载vehicleBook.ddf模板完成！");
		}

		if (manager.getSkillLevelTable() == null) {
			AppLog.info(this, "开始加载sysvehicles.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/sysvehicles.ddf");
			table.load();
			manager.setSkillLevelTable(table);

			AppLog.info(this, "加载sysvehicles.ddf模板完成！");
		}

		if (manager.getBuffTable() == null) {
			AppLog.info(this, "开始加载bless.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/bless.ddf");
			table.load();
			manager.setBuffTable(table);

			AppLog.info(this, "加载bless.ddf模板完成！");
		}

		if (manager.getRunestoneTable() == null) {
			AppLog.info(this, "开始加载runestone.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/runestone.ddf");
			table.load();
			manager.setRunestoneTable(table);

			AppLog.info(this, "加载runestone.ddf模板完成！");
		}

		// commondictNum.ddf goes to the property list table, while commondict.ddf went to the
		// runestone value table above.
		if (manager.getPropertyListTable() == null) {
			AppLog.info(this, "开始加载commondictNum.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/commondictNum.ddf");
			table.load();
			manager.setPropertyListTable(table);

			AppLog.info(this, "加载commondictNum.ddf模板完成！");
		}

		if (manager.getBondTable() == null) {
			AppLog.info(this, "开始加载worldarea.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/worldarea.ddf");
			table.load();
			manager.setBondTable(table);

			AppLog.info(this, "加载worldarea.ddf模板完成！");
		}

		if (manager.getFashionTable() == null) {
			AppLog.info(this, "开始加载mapTemplate.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/mapTemplate.ddf");
			table.load();
			manager.setFashionTable(table);

			AppLog.info(this, "加载mapTemplate.ddf模板完成！");
		}

		if (manager.getPetSkillTable() == null) {
			AppLog.info(this, "开始加载actawards.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/actawards.ddf");
			table.load();
			manager.setPetSkillTable(table);

			AppLog.info(this, "加载actawards.ddf模板完成！");
		}

		if (manager.getHornTable() == null) {
			AppLog.info(this, "开始加载guide.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/guide.ddf");
			table.load();
			manager.setHornTable(table);

			AppLog.info(this, "加载guide.ddf模板完成！");
		}

		// The pairing stays unrelated to file names from here down: wine.ddf is the wing table,
		// descTemplate.ddf the head table, period.ddf the tail table and effectProp.ddf the love
		// effect table.
		if (manager.getWingTable() == null) {
			AppLog.info(this, "开始加载wine.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/wine.ddf");
			table.load();
			manager.setWingTable(table);

			AppLog.info(this, "加载wine.ddf模板完成！");
		}

		if (manager.getHeadTable() == null) {
			AppLog.info(this, "开始加载descTemplate.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/descTemplate.ddf");
			table.load();
			manager.setHeadTable(table);

			AppLog.info(this, "加载descTemplate.ddf模板完成！");
		}

		if (manager.getTailTable() == null) {
			AppLog.info(this, "开始加载period.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/period.ddf");
			table.load();
			manager.setTailTable(table);

			AppLog.info(this, "加载period.ddf模板完成！");
		}

		if (manager.getLoveEffectTable() == null) {
			AppLog.info(this, "开始加载effectProp.ddf模板");

			TemplateCatalog table = new TemplateCatalog("template/effectProp.ddf");
			table.load();
			manager.setLoveEffectTable(table);

			AppLog.info(this, "加载effectProp.ddf模板完成！");
		}

		if (manager.getGearTable() == null) {
			AppLog.info(this, "开始加载monsters.ddf模板");

			// monsters.ddf is stored as the gear table.
			TemplateCatalog table = new TemplateCatalog("template/monsters.ddf");
			table.load();
			manager.setGearTable(table);

			AppLog.info(this, "加载monsters.ddf模板完成！");
		}

		if (manager.getSealTable() == null) {
			AppLog.info(this, "开始加载temple.ddf模板");

			// temple.ddf is the last table loaded; code that waits for flag 1 can count on every
			// block above having run.
			TemplateCatalog table = new TemplateCatalog("template/temple.ddf");
			table.load();
			manager.setSealTable(table);

			AppLog.info(this, "加载temple.ddf模板完成！");
		}

		// Reached only if every load above returned; an exception from any of them ends run before
		// this line, leaving flag 1 unset and ResourcePreloader yielding in its wait loop.
		owner.toggleFlags(1);

		AppLog.info("加载  runStartBeforeMain 完毕");
	}

}
