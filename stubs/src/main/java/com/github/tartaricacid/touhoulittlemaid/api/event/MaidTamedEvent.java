// Stand-in for Touhou Little Maid's MaidTamedEvent: posted on the game bus when a maid gets a (new) owner.
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.neoforged.bus.api.Event;

public class MaidTamedEvent extends Event {
    private final EntityMaid maid;
    private final boolean ownerConversion;

    public MaidTamedEvent(EntityMaid maid, boolean ownerConversion) {
        this.maid = maid;
        this.ownerConversion = ownerConversion;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public boolean isOwnerConversion() {
        return ownerConversion;
    }
}
