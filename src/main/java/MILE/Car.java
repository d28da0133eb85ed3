package MILE;

/**
 * Positions use 8 fraction bits (1 << 8 is one pixel). height and vertVel use 16, so height >>
 * 16 is the lift in pixels.
 */
public final class Car
{
	/**
	 * Initial vertical speed when spawned
	 */
	static int launchSpeed = 786432;
	
	/**
	 * Position in world coordinates
	 */
	int posX, posY;
	
	/**
	 * Position restored by reset()
	 */
	int startX, startY;
	
	/**
	 * Index of this object in GameMain.sprites
	 */
	int slot;
	
	/**
	 * Per-frame movement while moving
	 */
	int deltaX, deltaY;
	
	/**
	 * Height above ground and vertical speed
	 */
	int height, vertVel;
	
	/**
	 * Set once spawn() has launched this object
	 */
	boolean started = false;
	
	/** 
	 * Updated and drawn only while active */
	boolean active = false;
	
	/** 
	 * Moves by deltaX/deltaY and bounces on height */
	boolean moving = false;
	
	/** Blinking; no pickup while set */
	boolean spinning = false;
	
	/**
	 * Sideways drift direction for type 18, also used as sprite transform
	 */
	int turnDir = 0;
	
	/**
	 * Animation frame, advanced for type 39
	 */
	int frame;
	
	/**
	 * Frame counter and its limit; -1 disables
	 */
	int timer, duration;
	
	int type = -1;
	
	public final void update()
	{
		//Ignore if inactive
		if(!active)
		{
			return;
		}
		
		//Update time
		if(timer > -1)
		{
			// The object deactivates on the first update where timer passes duration. Timer 0 with
			// duration 40 gives 41 more updates.
			timer++;
			if(timer > duration)
			{
				active = false;
			}
		}

		switch(type)
		{
			case 18:
				// Flips the drift direction every 45 frames and moves one pixel sideways on the
				// other frames.
				if(GameCanvas.frameCount % 45 == 0)
				{
					turnDir = turnDir == 1 ? 0 : 1;
				}
				else if(!spinning)
				{
					// drift sideways unless spinning
					posX += (turnDir == 1 ? -1 : 1) << 8;
				}
				break;
			
			// Explosion
			case 39:
				// Advances every second frame and ends after frame 2, so the three frames last
				// about six updates.
				if(GameCanvas.frameCount % 2== 0)
				{
					frame++;
				}
				
				if(frame > 2)
				{
					active = false;
				}
				break;
		}

		// Move and bounce
		if(moving)
		{
			// A moving object that spawn() has not launched stays frozen.
			if(!started)
			{
				return;
			}
			
			// Move
			posX += deltaX;
			posY += deltaY;
			
			height += vertVel;
			
			// Reverse jump direction if hitting the ground
			if(height < 0)
			{
				// Undo the step that went below ground and send it back up. Once the rebound drops
				// under 7.0 (0x70000) it comes to rest.
				height -= vertVel;
				vertVel = -vertVel;
				
				if(Math.abs(vertVel) < 0x70000)
				{
					vertVel = height = 0;
				}
			}
			
			// Apply gravity
			vertVel -= 0x18000;
			// Gravity of 1.5 per update (0x18000), followed by about 5% damping.
			vertVel = GameMain.mulFixed(vertVel, 0xf333);
		}
	}
	
	public final void reset(int type, boolean isActive)
	{
		this.type = type;
		spinning = false;
		this.active = isActive;
		started = false;
		moving = false;
		timer = duration = -1;
		frame = 0;
		turnDir = 0;
		posX = startX;
		posY = startY;
		if(type == 18)
		{
			turnDir = GameMain.randomRange(0, 100) > 50 ? 0 : 1;
		}
	}
	
	public final void spawn(int x, int y, int angle)
	{
		if(started)
		{
			return;
		}
		
		posX = x;
		posY = y;
		moving = true;
		started = true;
		active = true;
		// Both spinning and moving make collide() ignore the object while it flies.
		spinning = true;
		
		timer = 0;
		duration = 40;
		
		// angle >> 3 picks one of the 32 table entries, so angle must stay within 0..255. For
		// example, angle 64 gives index 8, deltaX -512 (two pixels per update) and deltaY -4.
		int index = angle >> 3;
		deltaX = -GameData.sinTable[index] >> 8;
		deltaY = GameData.cosTable[index] >> 8;
		
		deltaX <<= 2;
		deltaY <<= 2;
		
		// Launch height speed of 12.0 in 16.16.
		vertVel = launchSpeed;
	}

	final void collide(Player2 player)
	{
		if(!active)
		{
			return;
		}
		if(moving)
		{
			return;
		}
		if(spinning)
		{
			return;
		}
		// Pickup range is under 20 pixels (5120 >> 8) on each axis.
		if(Math.abs(player.worldX - posX) < 5120 && Math.abs(player.worldY - posY) < 5120)
		{
			// play sound if our player picks up items
			switch(type)
			{
			case 12:
			case 13:
			case 15:
			case 16:
					if(player.playerIndex == GameMain.playerIndex)
					{
						GameCanvas.setSound(GameMain.sfxClips[3], 0);
					}
					break;
			}
			// deactivate after pickup unless a timer is set below
			duration = -1;
			
			switch(type)
			{
			case 18:
					// spin
					spinning = true;
					player.forwardSpeed = -player.forwardSpeed;
					player.spawnItems(true);
					// Keeps the item active and blinking for 11 more updates instead of removing
					// it.
					timer = 0;
					duration = 10;
					break;
			
			case 16:
					// push forward
					player.velX <<= 1;
					player.velY <<= 1;
					player.boostTimer = 32;
					break;
				
			case 12:
					player.pendingItems++;
					break;
				
			case 13:
					player.bonusCoins++;
					break;
				
			case 15:
					for(int i = 0;i < 4;i++)
					{
						if(i == player.playerIndex)
						{
							continue;
						}
						GameMain.drivers[i].bonusDisplay = 5;
					}
					break;
				
			case 17:
					player.stun(16);
					break;

			case 14:
					player.bounce();
					player.stun(16);
					player.bonusDisplay = 8;
					// stop the player
					player.forwardSpeed = 0;
					player.velX = 0;
					player.velY = 0;
					
					// spawn the animation at this item's position
					GameMain.explosion.reset(39, true);
					GameMain.explosion.posX = posX;
					GameMain.explosion.posY = posY;
					GameMain.explosion.timer = 0;
					GameMain.explosion.duration = 50;
					player.spawnItems(false);
					break;
			}
			
			if(duration < 0)
			{
				active = false;
			}

			if(GameMain.gameMode == 1)
			{
				// Respawns the same type at a random sprite slot other than this object's own.
				int index = slot;
				while(index == slot)
				{
					index = GameMain.randomRange(0, GameMain.spriteCount - 1);
				}
				GameMain.sprites[index].reset(type, true);
			}
		}
	}
	
	public final void draw()
	{
		// Each draw also advances the object by one update.
		update();
		int x = (posX >> 8) - (GameData.spriteRects[type][2] >> 1);
		int y = (posY >> 8) - (GameData.spriteRects[type][3] >> 1);
		y -= height >> 16;
		// turnDir doubles as the sprite transform
		int trans = turnDir;
		
		if(!active)
		{
			return;
		}

		// blink while spinning
		if(spinning && (GameCanvas.frameCount & 2) == 0)
		{
			return;
		}

		// ground sprite while airborne
		if(height > 0)
		{
			GameCanvas.drawSprite
			(
				GameMain.gameSheet, 
				(posX >> 8) - (GameData.spriteRects[26][2] >> 1), 
				(posY >> 8) - (GameData.spriteRects[26][3] >> 1), 
				GameData.spriteRects[26][2],
				GameData.spriteRects[26][3], 
				GameData.spriteRects[26][0], 
				GameData.spriteRects[26][1], 
				0
			);
		}
		
		GameCanvas.drawSprite
		(
			GameMain.gameSheet, 
			x, 
			y, 
			GameData.spriteRects[type][2], 
			GameData.spriteRects[type][3], 
			GameData.spriteRects[type][0] + GameData.spriteRects[type][2] * frame, 
			GameData.spriteRects[type][1], 
			trans
		);
	}

}
