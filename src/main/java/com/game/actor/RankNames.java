/*
 * Holds text-key lookup arrays for vehicle ranks, vehicle tags and rune ranks, indexed directly by
 * rank value.
 */
package com.game.actor;

/**
 * Vehicle and rune rank names
 */
public interface RankNames {
  //座驾等级
  final public String[] VEHICLE_RANK_NAMES = { "", "", "", "", "", "vehicleRank1",
      "vehicleRank2", "vehicleRank3", "vehicleRank4", "vehicleRank5",
      "vehicleRank6", "vehicleRank7", "vehicleRank8", "vehicleRank9" };
  
  /**
   * Indices 0 to 3 here are empty, so tags start at index 4; vehicle rank names likewise start at
   * index 5.
   */
  final public String[] VEHICLE_TAGS = { "", "", "", "", "vehiceltag1",
    "vehiceltag2", "vehiceltag3" };
  
  //符文等级
  final public String[] RUNE_RANK_NAMES = { "runeRank1", "runeRank2",
      "runeRank3", "runeRank4", "runeRank5", "runeRank6" };
}
