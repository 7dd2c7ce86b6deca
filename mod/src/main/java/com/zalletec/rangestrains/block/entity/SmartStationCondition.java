/*
 * Contract for sensors that decide when a station may release a train, and describe why it can't
 * yet.
 */
package com.zalletec.rangestrains.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public interface SmartStationCondition {
    boolean isReady(ServerLevel level);

    Component status(ServerLevel level);
}
