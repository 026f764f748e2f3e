/*
 * Declares what the game needs from an object that has a position, size and clip rectangle, is
 * painted and advanced in time, and deals with Enemy objects through attach, aim, fire and
 * isTargeting. It also reports combat values such as health, armor, damage, speed, level, kills
 * and count, and can be paused, resumed and reset.
 */
import javax.microedition.lcdui.Graphics;

public interface Actor {
	      
    public void paint(Graphics gr);  
    public void attach(Enemy e);
    public void fire(Enemy e, int x, int y, int left, int top);
    public void setPosition(int l, int t);
    public int getLevel();
    public int getCount();
    public void setSpeed(int velocity);
    public void update(int nMs);  
    public void setTarget( int totMinDist, int totDist);
    public void reset();
    /**
     * Both rectangle setters take left, top, width, height, the same order updateAt uses for x, y,
     * w, h.
     */
    public void setBounds(int left, int top, int width, int height);
    public void setClip(int left, int top, int width, int height);
    public void setHealth(int hp);
    public int getHealth();
    public int getMaxHealth();
    public int getArmor();
    public int getDamage();
    public boolean isTargeting(Enemy e);
    public int  getSpeed();
    public void setVisible(int typeBitmapFont, boolean visible);
    public int  getKills();
    public void setDelay(int i);
    public void pause();
    public void resume();
    public void drawAt(int totDX, int totDY, int left, int top);   
	public void updateAt(int x, int y, int w, int h);
	public int getX();
	public int getY();
	public int getWidth();
	public int getHeight();
	public int getMinX();
	public int getMinY(); 
	public void aim(Enemy enemy, int totDX, int totDY);
    
}
