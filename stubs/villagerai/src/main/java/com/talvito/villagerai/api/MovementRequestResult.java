// Stand-in for the VillagerAI mod's movement API: whether a request was taken, and why.
package com.talvito.villagerai.api;

public record MovementRequestResult(boolean accepted, String reason) {
}
