package dvns.util;

public interface Progress {
  
  /**
   * sets the range of the secondary progress
   */
  public void setSecondaryMax(int max);
  
  /**
   * sets the amount into the range the secondary progress is
   */
  public void setSecondaryAmt(int amt);
  
  public void incSecondary();

  /**
   * sets the description of the secondary task
   */
  public void setSecondaryTask(String description);
  
  public int getSecondaryMax();
  public int getSecondaryAmt();
  
  /**
   * sets the range of the primary progress
   */
  public void setPrimaryMax(int max);
  
  /**
   * sets the amount into the range the primary progress is
   */
  public void setPrimaryAmt(int amt);
  
  public void incPrimary();
  /**
   * sets the current step description
   */
  public void setPrimaryTask(String step);
  
  public int getPrimaryMax();
  public int getPrimaryAmt();
  
  public void makeVisible(boolean show);
  public void setWait(boolean wait);
  
  public void reset();
  
  public void pleaseCancel();
  public boolean askedToCancel();
  
  
  public void setCancelable(boolean cancelable);
  public boolean isCancelable();
  
}
