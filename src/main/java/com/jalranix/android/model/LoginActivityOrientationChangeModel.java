/*
 * A mutable holder of login screen state with public fields and no behavior; dialogType starts at
 * -1, not 0.
 */
package com.jalranix.android.model;

import com.jalranix.android.client.json.Team;
import com.jalranix.android.tasks.LoadModelTask;

public class LoginActivityOrientationChangeModel {
	public int dialogType = -1; 
	public Team selectedTeam;
	public LoadModelTask task;
	public boolean showTutorial;
	
}
