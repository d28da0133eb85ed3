/*
 * Holds one racer's state and moves it each frame in fixed-point world coordinates. resetRound
 * clears per-round counters, and spawn places the racer on the start grid for the current
 * GameMain.gameMode and picks its speed, acceleration and steering-lag levels. update advances one
 * step: timers, turning toward targetHeading, speed limits, axis-by-axis movement with wall and
 * car blocking, and lap or challenge progress. steer, stun and bounce only set targets or timers
 * that update then acts on. render draws the car, its shadow, helmet, drops and bonus number, and
 * spawnItems launches up to four drops into particles; the static lastTile and the GameMain
 * globals are shared by every instance.
 */
package MILE;

public final class Player2 {
    static final int[] accelTable = new int[]{8, 7, 7, 7, 7, 7, 7};
    /**
     * Indexed by accelLevel: boosting adds accelTable2[accelLevel]*2+2 per update, so accelLevel
     * has to stay within 0..3.
     */
    static final int[] accelTable2 = new int[]{4, 8, 12, 16};
    /**
     * Indexed by speedLevel: the cap is playerSpeedTable[speedLevel]*4 + 32, or + 72 while
     * boostTimer runs, plus speedBonus, and update then scales it by 6/4.
     */
    static final int[] playerSpeedTable = new int[]{12, 16, 18, 20};
    /**
     * Updates the local player waits after each heading step, indexed by delayLevel, so heading
     * changes once every lag+1 updates; delayLevel 0 gives lag 3, one step every 4 updates.
     */
    static final int[] playerSteeringLag = new int[]{3, 2, 2, 1};
    static final int[] attackSpeedTable = new int[]{4, 8, 12, 16};
    static final int[] rivalSpeedTable = new int[]{12, 16, 18, 20};
    /**
     * Rival counterpart of playerSteeringLag; spawn gives rivals delayLevel 2 or 3, so they turn
     * every second update or every update.
     */
    static final int[] rivalSteeringLag = new int[]{3, 2, 1, 0};
    /**
     * In mode 0 these three feed accelLevel, speedLevel and delayLevel at spawn, and they are
     * cleared only by a mode 0 resetRound.
     */
    int accelUpgrade = 0;
    int speedUpgrade = 0;
    int handlingUpgrade = 0;
    int accelLevel = 0;
    int speedLevel = 0;
    /**
     * Index into the steering-lag tables, kept in 0..3 by spawn; a higher value means a shorter
     * lag and quicker turning.
     */
    int delayLevel = 0;
    /**
     * Slot 0..3 in GameMain.drivers; compared with GameMain.playerIndex to tell the local player
     * from rivals, and used for the start-grid position.
     */
    int playerIndex = 0;
    int spriteIndex = 0;
    int driverIndex = 0;
    boolean active = false;
    /**
     * Position in 1/256 pixel units; >> 8 gives pixels and a further >> 4 the 16-pixel tile used
     * by the tile lookups.
     */
    int worldX;
    int worldY;
    /**
     * Lift above ground in 1/65536 pixel units; render raises the car by height >> 16 pixels, and
     * steering and sprite collisions are skipped while it is above zero.
     */
    int height;
    int offsetX;
    int offsetY;
    /**
     * Position before this update's movement, restored when a wall or another car blocks an axis.
     */
    int prevX;
    int prevY;
    boolean boosting = false;
    int forwardSpeed = 0;
    int velX;
    int velY;
    int vertVel;
    int maxSpeed;
    /**
     * Actual direction, 8 units per sinTable entry so heading >> 3 indexes the tables; update
     * moves it toward targetHeading, which steer and stun change.
     */
    int heading;
    int targetHeading;
    int turnDelay = 0;
    int speedBonus;
    /**
     * Weight out of 64 given to the heading-based velocity in update's blend; at 64 the car moves
     * exactly where it points, lower values keep more of the old velocity.
     */
    int grip;
    int gripRate = 32;
    /**
     * Updates left of blinking in render; spawn sets 30 for the local player in mode 0.
     */
    int flashTimer = 0;
    /**
     * Counts updates while GameMain.raceTimer is 0, capped at 999, and zeroed on every counted
     * lap, so in lap modes it holds the current lap time.
     */
    long raceTime;
    int lastLapTime;
    int lapCount;
    int pathStep;
    int currentCell;
    int previousCell;
    int nextCell;
    boolean wrongWay = false;
    /**
     * lapCount*16 plus the current region from getTileRegion, so the same region on a new lap
     * still counts as a change.
     */
    int lastStripe = -1;
    int stripeTime;
    /**
     * In modes other than 0 and 2 it starts from GameMain.bestScores and is lowered by a faster
     * lap.
     */
    int bestTime;
    /**
     * Number drawn above the car; while nonzero it drops by 1 every 4th frame and update stops
     * before moving the car unless it is stunned or moving vertically.
     */
    int bonusDisplay;
    int bankedCoins;
    int bankedItems;
    int bonusCoins;
    /**
     * Items queued for spawnItems; in mode 2 reaching GameMain.challengeBonus also ends the
     * challenge.
     */
    int pendingItems;
    int score;
    /**
     * Championship points, added in state 18 and ranked by GameMain.rankRaceOrder.
     */
    int totalScore;
    /**
     * Read only by the race HUD.
     */
    int itemTimer;
    int bonusTimer;
    int slideTimer;
    int boostTimer;
    int stunTimer = 0;
    /**
     * Updates during which steer ignores input; set to cooldownMax by steer, counted down by
     * update, and zeroed by stun handling and clearCooldown.
     */
    int cooldown;
    int cooldownMax = 3;
    /**
     * Largest velX and velY seen; update only ever raises them.
     */
    int maxVelX;
    int maxVelY;
    /**
     * Offset from heading, recomputed each update; render and spawnItems place things at worldX -
     * lookX, while the X wall probe checks worldX + lookX.
     */
    int lookX = 0;
    int lookY = 0;
    /**
     * Up to four drops reused slot by slot by spawnItems and drawn by render.
     */
    Car[] particles = new Car[4];
    /**
     * Scratch shared by every instance, holding the result of the latest tile, type or region
     * lookup in update.
     */
    static int lastTile = 0;

    /**
     * Clears lap, timer, score and heading state for a new round, totalScore included; position
     * and velocity are left for spawn to reset.
     */
    public final void resetRound() {
        if (GameMain.gameMode == 0) {
            this.accelUpgrade = 0;
            this.speedUpgrade = 0;
            this.handlingUpgrade = 0;
        }
        this.bankedCoins = 0;
        this.bankedItems = 0;
        this.pathStep = 0;
        this.lapCount = 0;
        this.lastLapTime = 0;
        this.raceTime = 0L;
        this.slideTimer = 0;
        this.score = 0;
        this.totalScore = 0;
        this.cooldown = 0;
        this.heading = 0;
        this.targetHeading = 0;
    }

    /**
     * Puts the racer back to a standing start on the grid of GameMain.selectedMap and chooses its
     * levels by mode; ends with one update call.
     */
    final void spawn() {
        this.vertVel = 0;
        this.velY = 0;
        this.velX = 0;
        this.forwardSpeed = 0;
        this.heading = 0;
        this.targetHeading = 0;
        this.turnDelay = 0;
        this.bestTime = 0;
        this.lastStripe = 0;
        this.stripeTime = 0;
        this.boostTimer = 0;
        this.currentCell = 0;
        this.previousCell = 0;
        this.pathStep = 0;
        this.lapCount = 0;
        this.lastLapTime = 0;
        this.raceTime = 0L;
        this.stunTimer = 0;
        this.bonusDisplay = 0;
        this.height = 0;
        this.pendingItems = 0;
        this.bonusCoins = 0;
        this.active = false;
        this.nextCell = 1;
        if (GameMain.gameMode == 0) {
            this.speedLevel = this.speedUpgrade;
            // Better handling raises and acceleration lowers the steering level, clamped to 0..3;
            // handling 1 and accel 2 give 3+1-2 = 2.
            this.delayLevel = 3 + this.handlingUpgrade - this.accelUpgrade;
            if (this.delayLevel < 0) {
                this.delayLevel = 0;
            }
            if (this.delayLevel > 3) {
                this.delayLevel = 3;
            }
            this.accelLevel = this.accelUpgrade;
            // Odd slots sit 40 px right and each pair 40 px further down, and in mode 0 odd slots
            // also 20 px lower; slot 3 lands at (40, 60) px from the map offset, shifted << 8 into
            // world units.
            this.worldX = this.prevX = GameMain.mapOffsetsX[GameMain.selectedMap] + (this.playerIndex % 2 * 40 << 8);
            this.worldY = this.prevY = GameMain.mapOffsetsY[GameMain.selectedMap] + (this.playerIndex / 2 * 40 + this.playerIndex % 2 * 20 << 8);
            this.active = true;
            if (this.playerIndex == GameMain.playerIndex) {
                this.flashTimer = 30;
            }
        } else {
            this.worldX = this.prevX = GameMain.mapOffsetsX[GameMain.selectedMap] + (this.playerIndex % 2 * 40 << 8);
            this.worldY = this.prevY = GameMain.mapOffsetsY[GameMain.selectedMap] + (this.playerIndex / 2 * 40 << 8);
            // Mode 2 uses the lowest speed and acceleration with delayLevel 3; other modes use
            // fixed mid levels and take the stored best score as bestTime.
            if (GameMain.gameMode == 2) {
                this.delayLevel = 3;
                this.speedLevel = this.accelLevel = 0;
            } else {
                this.bestTime = GameMain.bestScores[GameMain.selectedIndex];
                this.speedLevel = 2;
                this.accelLevel = 2;
                this.delayLevel = 1;
            }
            // Outside mode 0 only the local player is active, so rivals are neither updated nor
            // drawn.
            if (this.playerIndex == GameMain.playerIndex) {
                this.active = true;
            }
        }
        // Keeps speedLevel a valid index into the 4-entry speed tables.
        if (this.speedLevel > 3) {
            this.speedLevel = 3;
        }
        // Rivals drop the computed steering level: speedLevel 3 gets delayLevel 3 (lag 0),
        // anything lower delayLevel 2 (lag 1).
        if (this.playerIndex != GameMain.playerIndex) {
            if (this.speedLevel > 2) {
                this.delayLevel = 3;
            } else {
                this.delayLevel = 2;
            }
        }
        // One update runs with the fresh state; raceTime and wrongWay are then reset because that
        // step may have changed them.
        this.update();
        this.raceTime = 0L;
        this.wrongWay = false;
    }

    public final void spawnItems(boolean hasCoins) {
        if (this.bonusCoins == 0 && this.pendingItems == 0) {
            return;
        }
        int[] dropTypes = new int[4];
        int dropCount = 0;
        int dropAngle;
        int i;
        if (GameMain.gameMode == 2) {
            if (this.pendingItems <= 0) {
                return;
            }
            --this.pendingItems;
            dropCount++;
            dropTypes[0] = 12;

            // Besides the drop, switches on the first inactive type-12 sprite among the first 30
            // entries of GameMain.sprites.
            for (i = 0; i < 30; ++i) {
                if (GameMain.sprites[i].type == 12 && !GameMain.sprites[i].active) {
                    GameMain.sprites[i].active = true;
                    break;
                }
            }
        } else {
            // Each of the 4 passes takes one coin when hasCoins allows, otherwise one item;
            // hasCoins with 1 coin and 5 items gives types 13, 12, 12, 12 and leaves 2 items
            // queued.
            for (i = 0; i < dropTypes.length; ++i) {
                if (hasCoins && this.bonusCoins > 0) {
                    --this.bonusCoins;
                    dropTypes[dropCount++] = 13;
                } else if (this.pendingItems > 0) {
                    --this.pendingItems;
                    dropTypes[dropCount++] = 12;
                }
            }
        }

        if (dropCount != 0) {
            // Spreads drops evenly from angle 63; 3 drops give step 85 and angles 63, 148, 233
            // before masking into the heading range.
            int angleStep = 255 / dropCount;

            for (i = 0; i < dropCount; ++i) {
                int angle = 63 + angleStep * i;
                if (particles[i] == null) {
                    particles[i] = new Car();
                }

                particles[i].type = dropTypes[i];
                dropAngle = angle & (GameData.sinTable.length << 3) - 1;
                particles[i].started = false;
                // Drops start at worldX - lookX, the point render uses for the car.
                particles[i].spawn(this.worldX - this.lookX, this.worldY - this.lookY, dropAngle);
            }

        }
    }

    public final void render() {
        if (this.active) {
            if (this.flashTimer > 0) {
                --this.flashTimer;
                // Skips drawing when frameCount & 7 is 6 or 7, 2 frames in 8, which makes the car
                // blink.
                if ((GameCanvas.frameCount & 7) > 5) {
                    return;
                }
            }

            // The sprite follows targetHeading rather than heading, so it shows the input
            // direction before the body has turned.
            int spriteDir = this.targetHeading >> 3;
            // When airborne, the shadow stays centred on the ground position while the car is
            // raised by height >> 16.
            if (this.height > 0) {
                GameCanvas.drawSprite(GameMain.gameSheet, (this.worldX >> 8) - (this.lookX >> 8) - (GameData.spriteRects[26][2] >> 1), (this.worldY >> 8) - (this.lookY >> 8) - (GameData.spriteRects[26][3] >> 1), GameData.spriteRects[26][2], GameData.spriteRects[26][3], GameData.spriteRects[26][0], GameData.spriteRects[26][1], 0);
            }

            // directions past 16 reuse the mirrored frames
            int frame = spriteDir > 16 ? 16 - (spriteDir - 16) : spriteDir;
            // Frames sit in 32x32 cells stacked vertically, so frame << 5 is the source y;
            // spriteDir 20 uses frame 12 with the flip flag set.
            GameCanvas.drawSprite(GameMain.carSprites[this.spriteIndex], (this.worldX >> 8) - 16 - (this.lookX >> 8), ((this.worldY >> 8) - 16 - (this.lookY >> 8) - (this.height >> 16)), 32, 32, 0, frame << 5, spriteDir > 16 ? 1 : 0);
            int helmetX;
            // Only driverIndex 0 gets the helmet overlay, offset by GameData.helmetOffsets for the
            // same frame from GameCanvas.drawX and drawY.
            if (this.driverIndex == 0) {
                helmetX = GameData.helmetOffsets[0][frame];
                if (spriteDir > 16) {
                    // This mirrors the offset to 15 - helmetX for the flipped frame. For example, 3
                    // becomes 12.
                    helmetX = helmetX + 5 + ((5 - helmetX) << 1);
                }

                GameCanvas.drawRegion(GameMain.helmetSheet, GameCanvas.drawX + helmetX, GameCanvas.drawY + GameData.helmetOffsets[1][frame], GameData.spriteRects[42][2], GameData.spriteRects[42][3], 0, 0, spriteDir > 16 ? 1 : 0);
            }

            for (int index = 0; index < this.particles.length; ++index) {
                if (this.particles[index] != null) {
                    this.particles[index].draw();
                }
            }

            // Draws the bonus number 32 px above the car, converted to screen space by subtracting
            // the camera position.
            if (this.bonusDisplay > 0) {
                GameMain.textMode = 1;
                GameMain.textBuffer.setLength(0);
                GameMain.textBuffer.append(Integer.toString(this.bonusDisplay));
                GameMain.drawHudDigits((this.worldX >> 8) - (this.lookX >> 8) - GameCanvas.cameraX, ((this.worldY >> 8) - (this.lookY >> 8) - GameCanvas.cameraY - 32));
            }

        }
    }

    /**
     * Moves targetHeading one table step: direction 4 gives -8, any other value +8. Ignored while
     * airborne, stunned or cooling down. Landing on a multiple of 4 steps, such as targetHeading
     * 32, starts cooldownMax updates of cooldown, so held input pauses on those directions.
     */
    public final void steer(int direction) {
        if (this.height <= 0 && this.stunTimer <= 0) {
            if (this.cooldown == 0) {
                int step = direction == 4 ? -8 : 8;
                this.targetHeading += step;
                this.targetHeading &= (GameData.sinTable.length << 3) - 1;
                if ((this.targetHeading >> 3) % 4 == 0) {
                    this.cooldown = this.cooldownMax;
                }

            }
        }
    }

    /**
     * Lets the next steer call act at once.
     */
    public final void clearCooldown() {
        this.cooldown = 0;
    }

    /**
     * Starts a hop only from the ground. In 65536 units height goes 8, 14, 18, 20, 20, 18, 14, 8,
     * 0 as vertVel falls by 2 per update, so the car rises 20 px and lands about ten updates
     * later.
     */
    public final void bounce() {
        if (this.height == 0) {
            this.vertVel = 524288;
        }

    }

    /**
     * update spins and slows the car and counts this down once per update.
     */
    public final void stun(int duration) {
        this.stunTimer = duration;
    }

    public final void update() {
        if (this.active) {
            // raceTime only runs while GameMain.raceTimer is 0.
            if (GameMain.raceTimer == 0) {
                ++this.raceTime;
            }

            if (this.raceTime > 999L) {
                this.raceTime = 999L;
            }

            if (this.cooldown > 0) {
                --this.cooldown;
            }

            // Each stunned update spins the target by 16 and cuts forward speed by 12; velocity is
            // not recomputed below, so the car keeps sliding.
            if (this.stunTimer > 0) {
                this.targetHeading += 16;
                this.targetHeading &= (GameData.sinTable.length << 3) - 1;
                if (this.forwardSpeed > 0) {
                    this.forwardSpeed -= 12;
                }

                this.cooldown = 0;
                --this.stunTimer;
            }

            if (this.bonusDisplay > 0) {
                if (GameCanvas.frameCount % 4 == 0) {
                    --bonusDisplay;
                }

                if (this.stunTimer == 0 && this.vertVel == 0) {
                    return;
                }
            }

            // A negative raceTimer brakes the car to 6/8 of its speed per update, so 100 becomes
            // 75.
            if (GameMain.raceTimer < 0) {
                this.forwardSpeed = this.forwardSpeed * 6 >> 3;
            }

            this.lookX = -GameData.sinTable[this.heading >> 3] >> 7;
            this.lookY = GameData.cosTable[this.heading >> 3] >> 7;
            this.lookX = -this.lookX << 3;
            this.lookY = -this.lookY << 3;
            // Drivers other than the local player, and every driver in the demo race, look 16 times
            // further ahead and steer by the tile found there.
            if (GameMain.demoRace || this.playerIndex != GameMain.playerIndex) {
                this.offsetX = -GameData.sinTable[this.heading >> 3] >> 7;
                this.offsetY = GameData.cosTable[this.heading >> 3] >> 7;
                this.offsetX = -this.offsetX << 7;
                this.offsetY = -this.offsetY << 7;
                // The tile found at the far probe picks the steering: tiles 2, 4 and 74 call
                // steer(4), tiles 3 and 5 call steer(8).
                lastTile = GameMain.getTileIndex(this.worldX + this.offsetX >> 8 >> 4, this.worldY + this.offsetY >> 8 >> 4);
                switch(lastTile) {
                    case 2:
                        this.steer(4);
                        break;
                    case 3:
                        this.steer(8);
                        break;
                    case 4:
                        this.steer(4);
                        break;
                    case 5:
                        this.steer(8);
                        break;
                    case 74:
                        this.steer(4);
                }
            }

            if (this.boostTimer > 0) {
                // For example, accelLevel 2 adds 12*2+2 = 26 per update while boosting.
                this.forwardSpeed += (accelTable2[this.accelLevel] << 1) + 2;
            } else if (this.boosting) {
                this.forwardSpeed += (accelTable2[this.accelLevel] << 1) + 2;
            }

            // heading steps toward targetHeading, then waits turnDelay updates before the next
            // step.
            if (this.stunTimer == 0 && this.targetHeading != this.heading) {
                if (this.turnDelay == 0) {
                    int headingDiff = Math.abs(this.targetHeading - this.heading);
                    int turnStep = 8;
                    // Direct gaps of 33 up to half a circle take a double step of 16. Wrapping
                    // gaps keep step 8: with 256 units, heading 8 and target 248 give gap 240, so
                    // heading goes 8, 0, 248.
                    if (headingDiff > 32 && headingDiff < (GameData.sinTable.length << 3) >> 1) {
                        turnStep = 16;
                    }

                    // turn the short way round the circle
                    if (headingDiff > (GameData.sinTable.length << 3) >> 1) {
                        if (this.targetHeading - this.heading < 0) {
                            this.heading += turnStep;
                        } else {
                            this.heading -= turnStep;
                        }
                    } else if (this.targetHeading - this.heading > 0) {
                        this.heading += turnStep;
                    } else {
                        this.heading -= turnStep;
                    }

                    this.heading &= (GameData.sinTable.length << 3) - 1;
                    // Lag is set after each step, so lag 1 gives one heading change every second
                    // update.
                    if (this.playerIndex != GameMain.playerIndex) {
                        this.turnDelay = rivalSteeringLag[this.delayLevel];
                    } else {
                        this.turnDelay = playerSteeringLag[this.delayLevel];
                    }
                } else {
                    --this.turnDelay;
                }
            }

            this.prevX = this.worldX;
            this.prevY = this.worldY;
            this.forwardSpeed = this.forwardSpeed * 32 >> 5;
            // For the local player at speedLevel 2 with no speedBonus the cap is 18*4+32 = 104,
            // scaled to 156; with boostTimer running it is 144, scaled to 216.
            if (this.boostTimer > 0) {
                if (this.playerIndex != GameMain.playerIndex) {
                    this.maxSpeed = (rivalSpeedTable[this.speedLevel] << 2) + 72 + this.speedBonus;
                } else {
                    this.maxSpeed = (playerSpeedTable[this.speedLevel] << 2) + 72 + this.speedBonus;
                }
            } else if (this.playerIndex != GameMain.playerIndex) {
                this.maxSpeed = (rivalSpeedTable[this.speedLevel] << 2) + 32 + this.speedBonus;
            } else {
                this.maxSpeed = (playerSpeedTable[this.speedLevel] << 2) + 32 + this.speedBonus;
            }

            this.maxSpeed = this.maxSpeed * 6 >> 2;
            if (this.forwardSpeed > this.maxSpeed) {
                this.forwardSpeed = this.maxSpeed;
            }

            // Velocity blends the old value with forwardSpeed along heading (sine and cosine >>
            // 10), weighted by grip out of 64; grip 32 takes half of each.
            if (this.stunTimer == 0) {
                this.velX = this.velX * (64 - this.grip) + (-this.forwardSpeed * GameData.sinTable[this.heading >> 3] >> 10) * this.grip >> 6;
                this.velY = this.velY * (64 - this.grip) + (this.forwardSpeed * GameData.cosTable[this.heading >> 3] >> 10) * this.grip >> 6;
            }

            // Grip recovers by gripRate per update and is held at 64 once it gets there.
            if (this.grip < 64) {
                this.grip += this.gripRate;
            } else {
                this.grip = 64;
            }

            // A grounded car keeps a negative vertVel until height would drop below zero; that
            // step is undone and vertVel zeroed.
            this.height += this.vertVel;
            if (this.height < 0) {
                this.height -= this.vertVel;
                this.vertVel = 0;
            } else if (this.height > 0) {
                this.vertVel -= 131072;
            }

            // X moves first, by half of velX; tile type 74 at the worldX + lookX probe undoes the
            // move and reverses velX.
            this.worldX -= this.velX >> 1;
            if (this.velX > this.maxVelX) {
                this.maxVelX = this.velX;
            }

            lastTile = GameMain.getTileType(this.worldX + this.lookX >> 8 >> 4, this.worldY + this.lookY >> 8 >> 4);
            if (lastTile == 74) {
                this.worldX = this.prevX;
                this.velX = -this.velX;
            }

            // In mode 0, another car within 5120 units (20 px) on both axes blocks: the X move is
            // undone, velX cut to 1/8 and half of that added to the other car, so 800 leaves 100
            // and adds 50.
            if (GameMain.gameMode == 0) {
                for (int other = 0; other < 4; ++other) {
                    if (other != this.playerIndex && Math.abs(this.worldX - GameMain.drivers[other].worldX) < 5120 && Math.abs(this.worldY - GameMain.drivers[other].worldY) < 5120) {
                        this.worldX = this.prevX;
                        this.velX >>= 3;
                        GameMain.drivers[other].velX += this.velX >> 1;
                        // ends the loop after the first hit
                        other = 99;
                    }
                }
            }

            // Moving Y separately lets a car blocked on one axis still slide along the other; this
            // wall check uses the car's own tile rather than the probe.
            this.worldY -= this.velY >> 1;
            if (this.velY > this.maxVelY) {
                this.maxVelY = this.velY;
            }

            lastTile = GameMain.getTileType(this.worldX >> 8 >> 4, this.worldY >> 8 >> 4);
            if (lastTile == 74) {
                this.worldY = this.prevY;
                this.velY = -this.velY;
            }

            if (GameMain.gameMode == 0) {
                for (int other = 0; other < 4; ++other) {
                    if (other != this.playerIndex && Math.abs(this.worldX - GameMain.drivers[other].worldX) < 5120 && Math.abs(this.worldY - GameMain.drivers[other].worldY) < 5120) {
                        this.worldY = this.prevY;
                        this.velY >>= 3;
                        GameMain.drivers[other].velY += this.velY >> 1;
                        // ends the loop after the first hit
                        other = 99;
                    }
                }
            }

            // Tile type 4 removes 1/8 of forward speed each update; type 6 calls bounce, which
            // only acts on the ground.
            lastTile = GameMain.getTileType(this.worldX >> 8 >> 4, this.worldY >> 8 >> 4);
            switch(lastTile) {
                case 4:
                    this.forwardSpeed = this.forwardSpeed * 7 >> 3;
                    break;
                case 6:
                    this.bounce();
            }

            lastTile = GameMain.getTileRegion(this.worldX >> 8 >> 4, this.worldY >> 8 >> 4);
            // Lap 2 in region 5 gives 37; stripeTime keeps the frame on which a new region or lap
            // began.
            if (lastTile != -1 && this.lastStripe != (this.lapCount << 4) + lastTile) {
                this.lastStripe = (this.lapCount << 4) + lastTile;
                this.stripeTime = GameCanvas.frameCount;
            }

            if (GameMain.gameMode == 2) {
                // The challenge ends when time reaches the stored limit or enough items are
                // collected; the end timers are set only once, while raceTimer is still 0, and
                // raceTime is clamped to the limit.
                if (this.raceTime >= GameMain.bestScores[GameMain.selectedIndex] || this.pendingItems >= GameMain.challengeBonus[GameMain.selectedIndex]) {
                    if (GameMain.raceTimer == 0) {
                        GameMain.raceTimer = -28;
                        GameMain.blinkTimer = 24;
                    }

                    if (this.raceTime >= GameMain.bestScores[GameMain.selectedIndex]) {
                        this.raceTime = GameMain.bestScores[GameMain.selectedIndex];
                    }
                }
            } else {
                // Only the local player tracks cells 0..14 around the loop. wrongWay is set on
                // going backwards or skipping cells and cleared on reaching nextCell, which wraps
                // from 14 to 0.
                if (this.playerIndex == GameMain.playerIndex && lastTile != -1 && lastTile != this.currentCell) {
                    this.previousCell = this.currentCell;
                    this.currentCell = lastTile;
                    if (this.currentCell == 14 && this.previousCell == 0) {
                        this.wrongWay = true;
                    } else if (this.currentCell == 0 && this.previousCell == 14) {
                        this.wrongWay = false;
                    } else if (this.currentCell > this.previousCell && this.currentCell - this.previousCell > 1) {
                        this.wrongWay = true;
                    } else if (this.currentCell > this.previousCell) {
                        this.wrongWay = false;
                    } else {
                        this.wrongWay = true;
                    }

                    if (this.currentCell == this.nextCell) {
                        ++this.nextCell;
                        if (this.nextCell > 14) {
                            this.nextCell = 0;
                        }

                        this.wrongWay = false;
                    }
                }

                // A lap needs regions 2, 7 and 12 in that order before region 0 counts it;
                // entering region 2 always restarts the sequence at 2.
                switch(lastTile) {
                    case 0:
                        if (this.pathStep == 12) {
                            this.pathStep = 0;
                            ++this.lapCount;
                            // Outside the demo race, mode 1 starts the end countdown on lap 3 and
                            // records lap times.
                            if (!GameMain.demoRace && GameMain.gameMode == 1) {
                                if (this.lapCount == 3 && GameMain.raceTimer == 0) {
                                    GameMain.raceTimer = -28;
                                }

                                if (this.raceTime < this.bestTime) {
                                    this.bestTime = (int)this.raceTime;
                                }

                                this.lastLapTime = (int)this.raceTime;
                            }

                            // In mode 0 only the local player's laps reorder the cars, and its
                            // fifth lap ends the round.
                            if (GameMain.gameMode == 0 && this.playerIndex == GameMain.playerIndex) {
                                GameMain.placeCars();
                                if (this.playerIndex == GameMain.playerIndex && this.lapCount == 5 && GameMain.raceTimer == 0) {
                                    GameMain.endRound();
                                }
                            }

                            this.raceTime = 0L;
                        }
                        break;
                    case 2:
                        this.pathStep = 2;
                        break;
                    case 7:
                        if (this.pathStep == 2) {
                            this.pathStep = 7;
                        }
                        break;
                    case 12:
                        if (this.pathStep == 7) {
                            this.pathStep = 12;
                        }
                }
            }

            if (this.boostTimer > 0) {
                --this.boostTimer;
            }

            // Sprite collisions are checked only on the ground, against every entry up to
            // GameMain.spriteCount.
            if (this.height <= 0) {
                for (int index = 0; index < GameMain.spriteCount; ++index) {
                    GameMain.sprites[index].collide(this);
                }

            }
        }
    }
}
