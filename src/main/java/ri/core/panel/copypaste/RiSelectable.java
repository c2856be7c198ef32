package ri.core.panel.copypaste;

/** Intended for use with Swing components that need to be selectable, and that want 
an easy/consistent API for this and related region-select or copy/paste operations.
*/
public interface RiSelectable
{
   /** Tells whether or not the implementor is currently selected or not.
    */
   public boolean isSelected();
   
   /** Tells the implementer to become self-selected (to put itself into a selected state).
    * @param state if true, component should highlight as a selected entity.
    */
   public void setSelected(boolean state);
   
   /** Tells the implementer to alternate between selected and not-selected.
    * <P>If currently not selected, the component should highlight as selected.
    * <P>If currently selected, the component should remove highlighting as selected.
    */
   public void toggleSelected();

}
