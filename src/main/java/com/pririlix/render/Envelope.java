/*
 * Steps a press envelope against times the caller supplies. setStage starts a stage. Each update,
 * given the time and whether the press is held, moves through as many stages as have run out and
 * records how far into the current one it is.
 */
package com.pririlix.render;

/**
 * Attack, hold while pressed, release 1 and release 2, timed in milliseconds. Each stage starts
 * where the one before it ended.
 */
public final class Envelope {

	private final int attackTime;
	private final int release1Time;
	private final int release2Time;

	private EnvelopeStage stage = EnvelopeStage.NONE;
	private long stageStart;
	private float progress;

	public Envelope(int attackTime, int release1Time, int release2Time) {
		this.attackTime = attackTime;
		this.release1Time = release1Time;
		this.release2Time = release2Time;
	}

	public EnvelopeStage getStage() {
		return this.stage;
	}

	public long getStageStart() {
		return this.stageStart;
	}

	// The start may lie in the future; the stage then waits for it.
	public void setStage(EnvelopeStage stage, long start) {
		this.stage = stage;
		this.stageStart = start;
	}

	public int getAttackTime() {
		return this.attackTime;
	}

	public int getReleaseTime() {
		return this.release2Time;
	}

	public int getTotalDuration() {
		return this.attackTime + this.release1Time + this.release2Time;
	}

	// The part of the current stage gone at the last update, 0..1.
	public float getProgress() {
		return this.progress;
	}

	/**
	 * With attack 400, release 1 800 and release 2 500, an attack started at 1000 and updated
	 * unpressed at 2500 ends at 1400. Release 1 then ends at 2200, and release 2 stops at progress
	 * 300/500 = 0.6.
	 */
	public void update(long now, boolean pressed) {
		while (true) {
			switch (this.stage) {
			case ATTACK:
				if (now - this.stageStart < this.attackTime) {
					this.setProgress(now, this.attackTime);
					return;
				}
				this.stageStart += this.attackTime;
				this.stage = pressed ? EnvelopeStage.HOLD : EnvelopeStage.RELEASE_1;
				break;
			case HOLD:
				if (pressed) {
					this.progress = 1f;
					return;
				}
				// Release 1 is timed from the update that first sees the press gone, not from a
				// stage end.
				this.stageStart = now;
				this.stage = EnvelopeStage.RELEASE_1;
				break;
			case RELEASE_1:
				if (now - this.stageStart < this.release1Time) {
					this.setProgress(now, this.release1Time);
					return;
				}
				this.stageStart += this.release1Time;
				this.stage = EnvelopeStage.RELEASE_2;
				break;
			case RELEASE_2:
				if (now - this.stageStart < this.release2Time) {
					this.setProgress(now, this.release2Time);
					return;
				}
				this.stageStart += this.release2Time;
				this.stage = EnvelopeStage.NONE;
				break;
			default:
				this.progress = 0f;
				return;
			}
		}
	}

	private void setProgress(long now, int duration) {
		// A start still in the future gives 0, not a negative part.
		this.progress = Math.max(0f, (float) (now - this.stageStart) / duration);
	}
}
