/*
 * Declares a cocos2d-x activity that adds nothing to Cocos2dxActivity.
 */
package com.cyledex.Venus;

import org.cocos2dx.lib.Cocos2dxActivity;

public class m_Activity extends Cocos2dxActivity{    
}
