/*
 * Exposes one attribute's figures to the entity property lookup. It maps a few fixed names onto
 * text keys built from baseKey.
 */
package com.game.login;

import com.game.base.GameEntity;
import com.game.util.GameUtils;

/**
 * 描述某个属性项的映射数据
 */
final class AttributeMap extends GameEntity {
   /** 场上活动面板 */
   final ActivityPanel owner;

   /**
    * 基础键值
    */
   private String baseKey;

   /**
    * @param keyBase
    *            基础键值
    */
   public AttributeMap(ActivityPanel panel, String keyBase) {
      super();
      this.owner = panel;
      this.baseKey = keyBase;
   }

   @Override
   public final Object resolveValue(String name) {
      // With baseKey "attack", "worth" reads "attack", "rank" reads "attackRank" and "noch" reads
      // "attackChange". "class" goes through getClassShortName, and any other name falls back to
      // the parent lookup.
      if ("class".equals(name)) {
         return GameUtils.getClassShortName(getText("class"), true);
      } else if ("worth".equals(name)) {
         return getText(baseKey);
      } else if ("rank".equals(name)) {
         return getText(baseKey.concat("Rank"));
      } else if ("noch".equals(name)) {
         return getText(baseKey.concat("Change"));
      }
      return super.resolveValue(name);
   }
}
