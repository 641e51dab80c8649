/*
 * Data for one opening: ids, version, name, initial position, its positions, training results and
 * a perspective flag.
 */
package com.galdazo.openingmanager.client.model;

import java.util.List;

public class Opening { public long initialPosition, version; public String _id, name;
    public List<Position> positions; public List<TrainingPerformance> trainingPerformances; public boolean perspective;
}
