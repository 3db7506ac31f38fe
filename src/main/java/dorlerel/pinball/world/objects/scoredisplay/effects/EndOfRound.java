/*
 * Runs the end-of-round bonus tally on the score display as a timed sequence of phases. The caller
 * sets the duck, kickback, extra bonus, multiplier and top-score inputs through the setters. It
 * then calls calculate every frame with the elapsed time, and draw to render the current phase.
 * calculate adds time to a shared timer and advances when a phase's limit passes, the duck
 * count-up ends, a nested effect finishes or SKIP is pressed. getNextPhase picks the following
 * phase and passes over phases whose inputs make them empty.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.recording.GameKeyboard;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class EndOfRound implements ScoreDisplayEffect {
	/**
	 * Phases run in declaration order, except that getNextPhase skips DUCKS and DUCKS_WAIT with no
	 * ducks, KICKBACKS with no kickbacks, OTHER with no extra bonus, TOTAL and MULTIPLIER with a
	 * multiplier of 1, and both top-score phases without a top score.
	 */
	private enum Phase {
		INTRO,
		INTRO2,
		DUCKS,
		DUCKS_WAIT,
		KICKBACKS,
		OTHER,
		TOTAL,
		MULTIPLIER,
		TOTAL2,
		TOP_SCORE_TEXT,
		TOP_SCORE_EXTRABALL,
		DONE
	}

	/**
	 * Plays during TOP_SCORE_TEXT; its completion ends that phase and grants the extra ball.
	 */
	private final ScoreDisplayEffect topScoreText = new ScrollingText("Congratulations! New high score!", true);

	/**
	 * Plays during TOP_SCORE_EXTRABALL until it reports completion, which leads to DONE.
	 */
	private final ScoreDisplayEffect topScoreExtraball = new ExtraballEffect();

	private final PinballLogic pinballLogic;

	private long score;

	private int ducks;

	private int kickbacks;

	private Phase phase = Phase.INTRO;

	/**
	 * Milliseconds spent in the current phase. It is zeroed on every phase change, and in DUCKS
	 * each counted duck subtracts its wait, so leftover time carries over to the next duck.
	 */
	private int timer = 0;

	/**
	 * Ducks counted so far in DUCKS; draw shows this rather than ducks, so the shown bonus climbs
	 * during the count-up.
	 */
	private int duckCounter;

	private int multiplier;

	private long extraBonus;

	private boolean isTopScore;

	public EndOfRound(PinballLogic pinballLogic) {
		this.pinballLogic = pinballLogic;
	}

	/**
	 * Leaves ducks, kickbacks, bonus, multiplier and the top-score flag as they are, so the same
	 * totals replay unless the setters are called again.
	 */
	@Override
	public void reset() {
		// Rewinds the tally to its first phase along with the two nested effects.
		phase = Phase.INTRO;
		timer = 0;
		duckCounter = 0;
		topScoreText.reset();
		topScoreExtraball.reset();
	}

	/**
	 * Adds the frame's time before any phase test, so thresholds see the current frame. It returns
	 * whether the phase is DONE after any advance.
	 */
	@Override
	public boolean calculate(int elapsedMillis) {
		timer += elapsedMillis;

		boolean advance = false;
		// SKIP advances exactly one phase per call, whatever the timer says. Skipping
		// TOP_SCORE_TEXT this way still grants the extra ball.
		if (pinballLogic.getKeyboard().checkPress(GameKeyboard.Key.SKIP)) {
			if (phase == Phase.TOP_SCORE_TEXT) {
				pinballLogic.extraball(false, true);
			}
			advance = true;
		}
		else {
			switch (phase) {
				case INTRO: {
					// Thresholds mix > and >=: INTRO needs strictly more than 1000 ms, while
					// DUCKS_WAIT ends at exactly 1000 ms.
					if (timer > 1000) {
						advance = true;
					}

					break;
				}
				case INTRO2: {
					if (timer > 500) {
						advance = true;
					}

					break;
				}
				case DUCKS:
					// Counts at most one duck per call and returns true only once the count equals
					// ducks.
					advance = updateDucks();
					break;
				case DUCKS_WAIT:
					if (timer >= 1000) {
						advance = true;
					}

					break;
				case KICKBACKS: {
					if (timer >= 2000) {
						advance = true;
					}

					break;
				}
				case OTHER: {
					if (timer >= 2000) {
						advance = true;
					}

					break;
				}
				case TOTAL: {
					if (timer > 1000) {
						advance = true;
					}

					break;
				}
				case MULTIPLIER: {
					if (timer > 1000) {
						advance = true;
					}

					break;
				}
				case TOTAL2: {
					if (timer > 2000) {
						advance = true;
					}

					break;
				}
				case TOP_SCORE_TEXT:
					// The nested effect gets only this frame's time, not the shared timer, and the
					// extra ball is granted in the same frame it reports completion.
					advance = topScoreText.calculate(elapsedMillis);
					if (advance) {
						pinballLogic.extraball(false, true);
					}

					break;
				case TOP_SCORE_EXTRABALL:
					advance = topScoreExtraball.calculate(elapsedMillis);
					break;
				default:
					break;
			}
		}

		// Zeroing the timer gives each new phase its full duration; a skip mid-phase drops the
		// time already spent.
		if (advance) {
			timer = 0;
			phase = getNextPhase(phase);
		}

		return isFinished();
	}

	/**
	 * Recurses past empty phases. For example, with ducks 0 and kickbacks 3, INTRO2 calls
	 * getNextPhase(DUCKS_WAIT), which returns KICKBACKS. DONE has no case and falls through to
	 * return DONE.
	 */
	public Phase getNextPhase(Phase currentPhase) {
		switch (currentPhase) {
			case INTRO:
				return Phase.INTRO2;
			case INTRO2:
				if (ducks > 0) {
					return Phase.DUCKS;
				}
				else {
					// Recursing from DUCKS_WAIT skips both the count-up and its pause when there
					// are no ducks.
					return getNextPhase(Phase.DUCKS_WAIT);
				}
			case DUCKS:
				return Phase.DUCKS_WAIT;
			case DUCKS_WAIT:
				if (kickbacks > 0) {
					return Phase.KICKBACKS;
				}
				else {
					return getNextPhase(Phase.KICKBACKS);
				}
			case KICKBACKS:
				if (extraBonus > 0) {
					return Phase.OTHER;
				}
				else {
					return getNextPhase(Phase.OTHER);
				}
			case OTHER:
				// A multiplier of 1 skips the pre-multiplier total and the multiplier screen, so
				// the total is shown once.
				if (multiplier == 1) {
					return Phase.TOTAL2;
				}

				return Phase.TOTAL;
			case TOTAL:
				return Phase.MULTIPLIER;
			case MULTIPLIER:
				return Phase.TOTAL2;
			case TOTAL2:
				if (isTopScore) {
					return Phase.TOP_SCORE_TEXT;
				}

				return Phase.DONE;
			case TOP_SCORE_TEXT:
				return Phase.TOP_SCORE_EXTRABALL;
			case TOP_SCORE_EXTRABALL:
				return Phase.DONE;
		}

		assert false;
		return Phase.DONE;
	}

	/**
	 * Waits shrink as the count rises: ducks 0–9 wait 200 ms and duck 12 waits 170 ms. For
	 * example, timer 250 with counter 3 becomes counter 4 with timer 50, and the rest waits for
	 * later calls.
	 */
	public boolean updateDucks() {
		if (duckCounter == ducks) {
			return true;
		}

		int wait;
		if (duckCounter < 10) {
			wait = 200;
		}
		else if (duckCounter < 15) {
			wait = 170;
		}
		else if (duckCounter < 20) {
			wait = 140;
		}
		else if (duckCounter < 25) {
			wait = 110;
		}
		else if (duckCounter < 30) {
			wait = 80;
		}
		else if (duckCounter < 40) {
			wait = 50;
		}
		else if (duckCounter < 50) {
			wait = 20;
		}
		else {
			// No delay between the remaining ducks.
			wait = 0;
		}

		// Because only one duck is added per call, the count rises by one per frame past 50 ducks,
		// as long as some time has passed.
		if (timer > wait) {
			duckCounter += 1;
			timer -= wait;
		}

		return false;
	}

	public boolean isFinished() {
		return phase == Phase.DONE;
	}

	/**
	 * Each phase draws its own text or nested effect; DONE draws nothing.
	 */
	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		switch (phase) {
			case INTRO:
				scoreDisplaySystem.drawCenteredString("Oh noe!", ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case INTRO2:
				scoreDisplaySystem.drawCenteredString("Let's vote:", ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case DUCKS:
			case DUCKS_WAIT:
				// The bonus follows duckCounter at 16384 per duck, so 3 counted ducks pass 49152
				// to formatKiloScore.
				scoreDisplaySystem.drawCenteredString(new String[] {
						duckCounter + " ducks",
						"+" + ScoreDisplay.formatKiloScore(duckCounter * 16384)
				}, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case KICKBACKS:
				// Each kickback is worth 32768, so 2 kickbacks show a bonus of 65536.
				scoreDisplaySystem.drawCenteredString(new String[] {
						"Kickbacks:",
						"+" + ScoreDisplay.formatScore(kickbacks * 32768)
				}, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case OTHER:
				scoreDisplaySystem.drawCenteredString(new String[] {
						"Other votes:",
						"+" + ScoreDisplay.formatScore(extraBonus)
				}, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case TOTAL: {
				int total = calculateTotalBonus();
				scoreDisplaySystem.drawCenteredString(new String[] {
						"Total votes:",
						"+" + ScoreDisplay.formatScore(total)
				}, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			}
			case MULTIPLIER:
				scoreDisplaySystem.drawCenteredString("Votes X" + multiplier, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			case TOTAL2: {
				// The final total multiplies the summed bonus: 2 ducks and 1 kickback with
				// multiplier 3 give (32768 + 32768) × 3 = 196608.
				int total = calculateTotalBonus() * multiplier;
				scoreDisplaySystem.drawCenteredString(new String[] {
						"Total votes:",
						"+" + ScoreDisplay.formatScore(total)
				}, ScoreDisplaySystem.TextColor.DEFAULT);
				break;
			}
			case TOP_SCORE_TEXT:
				topScoreText.draw(scoreDisplaySystem);
				break;
			case TOP_SCORE_EXTRABALL:
				topScoreExtraball.draw(scoreDisplaySystem);
				break;
			default:
				break;
		}
	}

	/**
	 * Sums the duck, kickback and extra values as a long and casts the sum to int; 1 duck, no
	 * kickbacks and an extra 1000 give 17384.
	 */
	protected int calculateTotalBonus() {
		return (int)(0 + (ducks * 16384) + (kickbacks * 32768) + extraBonus);
	}

	public void setOriginalScore(long originalScore) {
		this.score = originalScore;
	}

	public void setDucks(int ducks) {
		this.ducks = ducks;
	}

	public void setKickbacks(int kickbacks) {
		this.kickbacks = kickbacks;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setExtraBonus(long bonus) {
		this.extraBonus = bonus;
	}

	public void setIsTopScore(boolean topScore) {
		this.isTopScore = topScore;
	}
}
