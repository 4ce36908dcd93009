/**
 * Holds a fixed list of seven menu labels and a selected index that wraps around at either end.
 */
public final class MenuItems {

	private String[] items = new String[7];  // menu items
	private int selected;  // index of the selected item
	private int count;
	
	public MenuItems() {
        
        selected=0;

        items[0] = "play";
        items[1] = "submit score";
        items[2] = "gamehub.example";
        items[3] = "hall of fame";
        items[4] = "sound";
        items[5] = "help";
        items[6] = "exit";	

		// compute the menu item count
		count = items.length;
		
	}
	
	public final int getCount() {
		return count;
	}

	public final String getItem(int index) {
		// Out-of-range indexes give "no item" instead of throwing.
		return index < count && index >= 0 ? items[index] : "no item";
	}
	
	public final int getSelected() {
			return selected;
	}

	public final void setSelected(int i) {
		selected = count > i && i >= 0 ? i : selected;
	}	
	
	public final void next() {
		// Stepping past the last item wraps to 0, and previous wraps from 0 to the last; with
		// count 7 that is index 6.
		if(++selected >= count)
			selected=0;
	}
	
	public final void previous() {
		if(--selected < 0)
			selected=count -1;
	}
	
	public final void setItem(int i,String s) {
		items[i]=s;
	}
}
