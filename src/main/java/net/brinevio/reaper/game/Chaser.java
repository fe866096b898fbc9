/*
 * Implements a charging enemy on top of Actor. Once the player has stayed in sight for minHits
 * frames and the cooldown has passed, it winds up (state 7) and then dashes (state 6) toward a
 * point from findPathTarget. Flag bit 2 limits each dash to one hit on the player. In state 0 it
 * patrols, turning every 32 frames when isTimeToFire agrees or a wall is near. Other states reuse
 * Actor's helpers, and instances come from the pooled prototype through copy and copyFrom.
 */
package net.brinevio.reaper.game;

public final class Chaser extends Actor
{
	/**
	 * Template handed to fromPool by copy.
	 */
	private static mojo.BaseEntry prototype = new Chaser();
	private short strikeHeight;
	private AttackPattern strikeAttack;
	private short dashAnim;
	private short windUpAnim;
	private short extraSound;
	private int lastStrikeTick;
	private int strikeDist;

	@Override
	public final void readFields(final mojo.DataReader g)
	{
		super.readFields(g);
		// These fields follow Actor's in the stream, so super.readFields must run first.
		this.strikeHeight = (short) g.readShort();

		this.strikeAttack = new AttackPattern();

		this.strikeAttack.readFields(g);

		this.dashAnim = (short) g.readShort();

		this.windUpAnim = (short) g.readShort();

		this.strikeEffect = (short) g.readShort();

		this.animIndex = (short) g.readShort();

		this.extraSound = (-1);
		if (g.readBit())
		{
			this.extraSound = (short) g.readShort();
		}
	}

	@Override
	public final boolean isAirborne()
	{
		return this.state == 6;
	}

	@Override
	public final void update()
	{
		this.lastStrikeTick = 0;
		super.update();
	}

	@Override
	public final void onFrame()
	{
		Actor.globalTick = GameScreen2.frameCounter;
		// Movement and sight run before the switch, so canStrike sees this frame's streak and
		// lastHitTick.
		this.updateMovement();
		this.updateSight();
		this.sprite.advance();
		switch (this.state)
		{
		case 0:
		{
			if (this.canStrike())
			{
				this.state = 7;
				this.sprite.playFrame(this.windUpAnim, 1);
				Actor.playSfx(this.extraSound);
			}
			else
			{
				if (!this.sprite.isActive())
				{
					this.sprite.playRandom(this.frames);
				}
				final int elapsed = GameScreen2.frameCounter - this.phaseStart;

				// direction checks run every 32 frames
				if ((elapsed & 0x1F) == 0)
				{
					// Turns only on a frame the player was not seen. The timer adjustment keeps at
					// least 15 frames of cooldown: with cooldown 60 at frame 1000, a
					// lastStrikeTick of 900 becomes 955, while 980 stays 980.
					if (GameScreen2.frameCounter - this.lastHitTick > 0 && this.isTimeToFire(elapsed, this.patience, this.weight))
					{
						this.applyDirection(-this.facing);

						this.lastStrikeTick = Math.max(15, this.cooldown - (GameScreen2.frameCounter - this.lastStrikeTick)) + (GameScreen2.frameCounter - this.cooldown);
					}
					else
					{
						// Turns back when less than span + 128 pixels are free ahead.
						final int lookAhead = this.span + 128;

						if (GameScreen2.levelDelegate.distanceAfterStep(this.posX >> 16, this.facing * lookAhead) < lookAhead)
						{
							this.applyDirection(-this.facing);
						}
					}
				}
			}
			this.applyPhysics();
			break;
		}
		case 1:
		{
			this.updateWait();
			break;
		}
		case 2:
		{
			this.updateStun();
			break;
		}
		case 3:
		{
			this.updateIdle();
			break;
		}
		case 4:
		{
			this.updateRecover();
			break;
		}
		case 6:
		{
			// The dash ends after strikeDist, spent by speed per frame, unless canStrike
			// finds a new target to chain into.
			this.strikeDist -= this.speed;
			if (this.strikeDist <= 0)
			{
				if (!this.canStrike())
				{
					this.lastStrikeTick = GameScreen2.frameCounter;
					this.resetState();
					break;
				}
			}
			// Bit 2 is set on the first hit and only cleared when the next dash starts, so chained
			// dashes share one hit.
			if ((this.flagBits & 2) == 0 && this.overlapsPlayer())
			{
				this.flagBits |= 2;

				this.applyAttack(this.strikeAttack);
			}
			break;
		}
		case 7:
		{
			if (!this.sprite.isActive())
			{
				this.state = 6;
				this.sprite.playFrame(this.dashAnim, 0);
				// -3 clears only flag bit 2, allowing a fresh hit for this dash.
				this.flagBits &= (-3);
				this.velocityX = this.facing * this.speed;

				Actor.playSfx(this.cueSoundId);
			}
		}
		}
		super.onFrame();
	}

	@Override
	protected final void onStunEnd()
	{
		// Restarting the cooldown here prevents a strike the moment a stun ends.
		this.lastStrikeTick = GameScreen2.frameCounter;
		super.onStunEnd();
	}

	@Override
	protected final void resetState()
	{
		this.state = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.phaseStart = GameScreen2.frameCounter;
		this.sprite.playRandom(this.frames);
	}

	private boolean canStrike()
	{
		// Requires the cooldown to have passed, the player to be seen this frame, and streak to be
		// at least minHits.
		if (GameScreen2.frameCounter - this.lastStrikeTick < this.cooldown)
		{
			return false;
		}
		if (GameScreen2.frameCounter - this.lastHitTick > 0)
		{
			return false;
		}
		if (this.streak < this.minHits)
		{
			return false;
		}
		// Aims strikeHeight pixels past the player along facing: player 100 pixels ahead with
		// strikeHeight 20 gives 120; the dash length goes to strikeDist in 16.16.
		final int distance = Math.abs(GameScreen2.player.posX + this.facing * (this.strikeHeight << 16) - this.posX) >> 16;
		final int target = this.findPathTarget(distance);

		if (target >= 0)
		{
			this.strikeDist = Math.abs(target - this.posX);

			return true;
		}
		return false;
	}

	@Override
	public final mojo.BaseEntry newInstance()
	{
		return new Chaser();
	}

	@Override
	public final mojo.BaseEntry copy()
	{
		return fromPool(Chaser.prototype, this);
	}

	@Override
	protected final void copyFrom(mojo.BaseEntry entry)
	{
		// Only configuration is copied; lastStrikeTick and strikeDist are reset by update.
		final Chaser other = (Chaser) entry;
		this.strikeHeight = other.strikeHeight;
		this.strikeAttack = other.strikeAttack;
		this.dashAnim = other.dashAnim;
		this.windUpAnim = other.windUpAnim;
		this.extraSound = other.extraSound;
		super.copyFrom(other);
	}
}
