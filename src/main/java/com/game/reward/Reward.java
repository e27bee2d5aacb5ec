/*
 * Holds one reward's type, id, count and value; only the value can change after construction.
 */
package com.game.reward;

public final class Reward
{
    private String type;
    private String id;
    private int count;
    private String value;

    public Reward(String type, String id, int count, String value) {
        this.type = type;
        this.id = id;
        this.count = count;
        this.value = value;
    }

    public String getType() { return this.type; }

    public void setValue(String value) { this.value = value; }

    public int getCount() { return this.count; }

    public String getValue() { return this.value; }
    
    /**
     * 判断是否头像道具
     */
    public boolean isAvatarItem() {
        // The comparison ignores case, so "avatar_item" also matches; type must not be null.
        return type.equalsIgnoreCase("AVATAR_ITEM");
    }
}
