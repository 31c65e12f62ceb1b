Pop every bubble before the time runs out.
Keys: 4 and 6 move left and right, 5 fires. A soft key pauses the game.
A shot pops a bubble. A big bubble splits in two smaller ones; the smallest simply pop.
A bubble that touches you costs a life.
Popped bubbles may drop pickups: a heart gives an extra life, a clock 15 more seconds, slow motion slows the bubbles, and triple shot pops up to three bubbles with one shot.
A wall opens once the bubbles on its side are gone.
Time left at the end of a level turns into bonus points.
Save and quit in the pause menu keeps your game for Continue.
