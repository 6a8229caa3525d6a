package com.tallelix.blaumount.programs;

/**
 * A heating program of a zone (table Program) with one day of it (table ProgramDayDB): six blocks,
 * each a command with its start and end time.
 */
public class Program {

	public int id;
	public int associatedZone;
	public int status;
	public ProgramDay programDay = new ProgramDay();

	public static class ProgramDay {
		public int day;
		public int block1Command, block1Init, block1Finish;
		public int block2Command, block2Init, block2Finish;
		public int block3Command, block3Init, block3Finish;
		public int block4Command, block4Init, block4Finish;
		public int block5Command, block5Init, block5Finish;
		public int block6Command, block6Init, block6Finish;
	}

	public int getStatus() {
		return status;
	}

	public int getAssociatedZone() {
		return associatedZone;
	}
}
