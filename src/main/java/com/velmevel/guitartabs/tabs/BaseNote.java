/*
 * Models one beat as an array of Cvant slots whose count depends on the time value _cvanttime and
 * on _base, with a cursor _position over it. Time values here are 4, 8, 12, 16, 20, 24 and 32,
 * with 9 and 17 treated as 16 and 32. setCvantTime rebuilds the array at a new time, copying old
 * slots and padding behind a slot that spans several new ones, then rescales the cursor.
 * getCvantsCountTaken gives how many slots a note covers at the current time;
 * getNeededCvantsFromNextNote and takeTimeFromNote use it to measure overflow past the last slot
 * and to mark leading slots as connected continuations.
 */
package com.velmevel.guitartabs.tabs;

public class BaseNote {

    /**
     * Slot array whose length comes from getCvantCountByTime; entries may be null and most loops
     * check for that.
     */
    protected Cvant[] _cvants    = null;
    /**
     * Index of the active slot; the move and set methods keep it between 0 and the last index.
     */
    protected int  _position     = 0;
    /**
     * When nonzero, getCvantCountByTime gives fewer slots, e.g. time 16 yields 4 slots with base 0
     * and 2 otherwise.
     */
    protected int  _base         = 0;
    protected int  _cvanttime    = 8;   // 4 - whole, 8 - halve

    /**
     * Copies base and time and gives each non-null slot its own Cvant copy; the cursor starts at
     * 0.
     */
    public BaseNote(BaseNote origin){
	_base      = origin._base;
	_cvanttime = origin._cvanttime;
	if (origin._cvants != null){	    
	    int count = origin._cvants.length;
	    _cvants = new Cvant[count];
	    for (int i=0; i<count; i++){
		if (origin._cvants[i] != null)
		    _cvants[i] = new Cvant(origin._cvants[i]);
		else
		    origin._cvants[i] = null;		
	    }
	}

    }

    /**
     * getCvantCountByTime may adjust the time given, e.g. time 4 with a nonzero base ends as time
     * 8 with 2 slots.
     */
    public BaseNote(int  cvantTime, int base){
	_base      = base;
	_cvanttime = cvantTime;
	createCvants();
    }

    /**
     * Replaces every slot with a new empty Cvant at the current time and keeps the cursor; does
     * nothing when there is no array.
     */
    public void clear(){
	if (_cvants == null) return;
	try {
	    createCvants();
	} catch (Throwable e) {

	}
    }

    public int getCvantTime(){
	return _cvanttime;
    }


    public void setCvantTime(int time){

	int  initCvantTime = _cvanttime;

	// 9 and 17 become 16 and 32; when _base equals Takt.BASE_8, values below 8 are raised to 8.
	switch (time) {
	case 9:
	    _cvanttime = 16;
	    break;
	case 17:
	    _cvanttime = 32;
	    break;
	default:
	    _cvanttime = time;
	    if (_base == Takt.BASE_8)
		if (_cvanttime < 8) _cvanttime = 8;
	    break;
	}

	if (_cvants == null) {
	    createCvants();
	    return;
	}
	// With the cursor past the first slot, the requested time is replaced by the value computed
	// from the slots before it and the previous time.
	if(_position > 0){
	    _cvanttime = getMinUsedCvantTimeBeforeActivePos(initCvantTime);   
	}

	// This call may also change _cvanttime, so k below uses the final value.
	int count = getCvantCountByTime();
	Cvant[] cvants = new Cvant[count];

	float k = getTimeDifK(initCvantTime, _cvanttime);

	int cIndex = 0;
	int takenCount = 0;
	boolean isConnected = false;

	// cIndex walks the old slots. A copied slot holding a note or connection sets takenCount to
	// the slots it covers minus one, and that many new slots become fresh padding instead of
	// reading old ones. Example, time 8 to 16 with old [note of time 8, empty]: the note goes to
	// new slot 0 with takenCount 1, new slot 1 is padding and consumes the empty old slot, and new
	// slots 2 and 3 are fresh.
	for (int i=0; i<count; i++){
	    if ((_cvants == null) || (cIndex >= _cvants.length) || (takenCount > 0)) {
		cvants[i] = new Cvant();
		cvants[i].setTime(_cvanttime);
		if(isConnected){
		    cvants[i].setIsConnected(true);
		}
		takenCount--;
		// While padding, an old slot that is null or holds neither note nor connection is skipped,
		// so the note's span replaces it.
		if(cIndex < _cvants.length){
		    Cvant cvant = _cvants[cIndex];
		    if ((cvant == null) || (!cvant.hasNote() && !cvant.isConnected())){
			cIndex++;
		    }
		}
	    }

	    else {
		// When the old cursor slot is copied, _position takes its new index; it is then multiplied
		// by k and clamped below.
		if (cIndex == _position) _position = i;
		Cvant cvant = _cvants[cIndex];
		if (cvant != null){
		    cvants[i] = cvant;
		    if ((cvant.hasNote() || cvant.isConnected())){
			takenCount = getCvantsCountTaken(cvant, initCvantTime);
			takenCount--;
		    } else takenCount = 0;
		    if ((takenCount > 0) && (cvant.isConnected()))
			isConnected = true;
		    else
			isConnected = false;
		    // Copied slots without a note take the new time; slots with a note keep theirs.
		    if(!cvant.hasNote()){
			cvants[i].setTime(_cvanttime);
		    }
		    cIndex++;		   
		} 
		else {
		    cvants[i] = new Cvant();
		    cvants[i].setTime(_cvanttime);
		    takenCount--;
		    cIndex++;
		    isConnected = false;
		}
	    }
	}
	_cvants = cvants;
	// E.g. going from 8 to 16 gives k = 2, so a cursor at 1 moves to 2, then is clamped to the
	// last slot.
	_position = (int)((float)_position * k);
	if (_position > count - 1) _position = count - 1;
    }


    /**
     * Uses the slot's own time when positive, else initCvantTime, and returns how many slots it
     * covers at the current time, or 1 for pairs not listed. E.g. at 32 a time of 8 gives 4 and 9
     * gives 6. Several branches rewrite the slot's time as a side effect; at 24 a time of 8
     * becomes 12 and returns 2.
     */
    public int getCvantsCountTaken(Cvant cvant, int initCvantTime){
	if (cvant == null) return 0;
	int time = cvant.getTime();
	if (time > 0) initCvantTime = time;
	switch (_cvanttime) {
	case 4:
	    break;
	case 8:
	    if(initCvantTime <= 4) return 2;
	    break;
	case 12:
	    if(initCvantTime <= 4) return 3;
	    else{
		cvant.setTime(_cvanttime);
		break;
	    }
	case 16:
	    if(initCvantTime <= 4) return 4;
	    else if(initCvantTime == 9) return 3;
	    else if(initCvantTime <= 8) return 2;
	    else{
		cvant.setTime(_cvanttime);
		break;
	    }
	    case 20:
		if(initCvantTime <= 4) return 5;
		else{
		    cvant.setTime(_cvanttime);
		    break;
		}
	    case 24:
		if(initCvantTime <= 4) return 6;
		else if(initCvantTime == 12) return 2;
		else if(initCvantTime == 8) {
	            cvant.setTime(12);
		    return 2;
		}
		else{
		    cvant.setTime(_cvanttime);
		   break;
		}
	    case 32:
		if(initCvantTime <= 4) return 8;
		else if(initCvantTime == 9) return 6;
		else if(initCvantTime <= 8) return 4;
		else if(initCvantTime == 16) return 2;
		else if(initCvantTime == 17) return 3;
		else{
		    cvant.setTime(_cvanttime);
		    break;
		}
	    default:
		break;		

	}
	return 1;
    }

    /**
     * Connected slots without a note count as empty.
     */
    public boolean isEmpty(){
	if (_cvants == null) return true;
	int count = _cvants.length;
	for (int i=0; i<count; i++){
	    if ((_cvants[i] == null) || (!_cvants[i].hasNote())) continue;	    
	    return false;
	}
	return true;
    }

    //can change time
    public boolean canChangeNoteMetrics(){
	// True when no slot other than the active one holds a note.
	if (_cvants == null) return true;
	int count = _cvants.length;
	for (int i=0; i<count; i++){
	    if ((_cvants[i] == null) || (i == _position) || (!_cvants[i].hasNote())) continue;	    
	    return false;
	}
	return true;	
    }

    /**
     * Out-of-range indexes give null; the array must exist.
     */
    public Cvant getCvant(int index){
	if (index < 0) return null;
	if (index >= _cvants.length) return null;
	return _cvants[index];
    }

    /**
     * With base 0 the count is the time divided by 4, e.g. 24 gives 6 slots. With a nonzero base
     * 32, 16 and 8 give 4, 2 and 1; 24 and 20 become 16 with 2, 12 becomes 8 with 1, and 4 becomes
     * 8 with 2. Any other time becomes 8 with 2 slots, so _cvanttime is always changed to a value
     * the switch handles.
     */
    private int getCvantCountByTime(){
	int count = 0;
	switch (_cvanttime) {
	case 32:
	    if(_base != 0) count = 4;
	    else           count = 8;
	    break;

	case 24:
	    if(_base != 0){
		count = 2;
		_cvanttime = 16;
	    }
	    else           count = 6;
	    break;

	case 20:
	    if(_base != 0){
		count = 2;
		_cvanttime = 16;
	    }
	    else           count = 5;
	    break;

	case 16:
	    if(_base != 0) count = 2;
	    else           count = 4;
	    break;

	case 12:
	    if(_base != 0){
		count = 1;
		_cvanttime = 8;
	    }
	    else           count = 3;
	    break;

	case 8:
	    if(_base != 0){
		count = 1;
	    }
	    else           count = 2;
	    break;

	case 4:
	    if(_base != 0){
		_cvanttime = 8;
		count = 2;
	    }
	    else           count = 1;
	    break;

	default:
	    _cvanttime = 8;
	    count = 2;
	    break;	
	}
	return count;
    }

    /**
     * Replaces the array with new empty slots and leaves the cursor unchanged.
     */
    private void createCvants(){
	int count = getCvantCountByTime();
	_cvants = new Cvant[count];
	for (int i=0; i<count; i++)
	    _cvants[i] = new Cvant();
    }

    public int getCvantsCount(){
	return _cvants.length;
    }

    public int getPosition(){
	return _position;
    }

    public boolean canMoveLeft(){
	if (_position > 0) return true;
	return false;
    }

    public boolean canMoveRight(){
	if (_position < _cvants.length - 1) return true;
	return false;  	
    }

    public void moveLeft(){
	if (_position <= 0) return;
	_position--;
    }

    public void moveRight(){
	if (_position >= _cvants.length - 1) return;
	_position++;  	    	    
    } 

    public Cvant getActiveCvant(){
	return _cvants[_position];
    }

    public int getActiveCvantIndex(){
	return _position;
    }

    public void setActiveCvantToEnd(){
	_position = _cvants.length - 1;
    }

    public void setActiveCvantToStart(){
	_position = 0;
    }

    public void setActiveCvant(int index){
	if (index < 0) index = 0;
	// Indexes past the end clamp to the last slot.
	_position = index >= _cvants.length ? _cvants.length - 1: index;
    }


    //if no cvant is used at all - keep the current time,
    //otherwise - the largest time value among the cvants
    //before the active position
    private int getMinUsedCvantTimeBeforeActivePos(int initCvantTime){
	// Used slots before the cursor push currUsedTime up to their time, or to initCvantTime when
	// they have no note. Example: requested 4, previous 8, one unused empty slot before the cursor
	// and a used slot after it gives lastUsedTime 8 and a result of 8, so the requested 4 is
	// raised back.
	int lastUsedTime = _cvanttime;
	int currUsedTime = lastUsedTime;

	if (_cvants == null) return currUsedTime;

	int count = _cvants.length;
	// The scan stops at the cursor, capped at the array length.
	int lastCvantIndex = _position <= count ? _position: count;

	//check used cvants from start up to active cvant 
	boolean noteIsUsed = false;
	boolean noteHasHalfTime = false;
		    
	for (int i=0; i<lastCvantIndex; i++){
	    Cvant cvant = _cvants[i];
	    if (cvant != null && cvant.isUsed()){
		noteIsUsed = true;
		int time = cvant.getTime();
		if (!cvant.hasNote()) time = initCvantTime;
		currUsedTime = getMinCvantTime(currUsedTime, time);
		lastUsedTime = getMinCvantTime(lastUsedTime, currUsedTime);
		noteHasHalfTime = false;
	    }
	    else if (!cvant.hasNote()){		
		lastUsedTime = getMinCvantTime(lastUsedTime, initCvantTime);
	    }	    
	}

	//nothing used before the active cvant - check the rest
	if (!noteIsUsed){
	    // This stays true only when no slot anywhere is used; then the requested time is returned
	    // unchanged.
	    noteHasHalfTime = true;
	    for (int i=lastCvantIndex; i<count; i++){
		Cvant cvant = _cvants[i];
		if (cvant != null && cvant.isUsed()){
		    noteHasHalfTime = false;
		    break;
		}
	    }
	}	 
	
	//no used cvants at all

	if(noteHasHalfTime) return currUsedTime;

	//return common minimal time  

	return getMinCvantTime(currUsedTime, lastUsedTime);
    }


    /**
     * Scans from the end to the last slot holding a note and counts the empty or null slots behind
     * it. Example: 4 slots at time 16 with a time-4 note in slot 2 and slot 3 empty: the note
     * covers 4, so 3 more are needed, 1 is free, and the result is 2. With no note the result is
     * 0.
     */
    public int getNeededCvantsFromNextNote(){
	//count free cvants from the right up to the last cvant with note
	int freeUnits    = 0;
	int neededUnits  = 0;
	for (int i=_cvants.length - 1; i>=0; i--){
	    Cvant cvant = _cvants[i];
	    if (cvant == null) {
		freeUnits++;
		continue;
	    }
	    if (cvant.hasNote()){
		neededUnits = getCvantsCountTaken(cvant, _cvanttime);
		neededUnits--;
		break; 
	    } else {
		freeUnits++;
	    }
	}

	if (freeUnits >= neededUnits) return 0;

	//return units still missing
	return neededUnits - freeUnits;
    }

    /**
     * Clears the first cvantsCount slots, sets them to the current time and marks them connected.
     * A larger needed time first switches the beat to it; a smaller one converts the count by the
     * ratio, e.g. needed 4 at current 16 multiplies it by 4. Pairs with no whole ratio, such as 8
     * from 12, set the count to 0 and return. The count is capped at the array length and any
     * Throwable is ignored.
     */
    public void takeTimeFromNote(int  neededCvantTime, int cvantsCount){

	if (cvantsCount <= 0) return;

	//move active note to the needed time
	try {

	    if (neededCvantTime > _cvanttime)
		setCvantTime(neededCvantTime);
	    if (neededCvantTime < _cvanttime){
		switch (neededCvantTime) {
		case 4:
		    if (_cvanttime == 8)
			cvantsCount *= 2;
		    else if(_cvanttime == 16)
			cvantsCount *= 4;
		    else if(_cvanttime == 32)
			cvantsCount *= 8;
		    else if (_cvanttime == 12)
			cvantsCount *= 3;
		    else if (_cvanttime == 24)
			cvantsCount *= 6;
		    else if (_cvanttime == 20)
			cvantsCount *= 5;
		    break;

		case 8:
		    if (_cvanttime == 16)
			cvantsCount *= 2;
		    else if (_cvanttime == 32)
			cvantsCount *= 4;
		    else if ((_cvanttime == 12) || (_cvanttime == 24))
			cvantsCount = 0;
		    break;

		case 12:
		    if (_cvanttime == 24)
			cvantsCount *= 2;
		    else
			cvantsCount = 0;
		    break;

		case 16:
		    if(_cvanttime == 32)
			cvantsCount *= 2;
		    else if (_cvanttime == 12 || _cvanttime == 24)
			cvantsCount = 0;
		    break; 

		case 32:
		    if ((_cvanttime == 12) || (_cvanttime == 24))
			cvantsCount = 0;
		    break;

		default:
		    cvantsCount = 0;
		    break;
		}

		//elements count for changing time not found
		if (cvantsCount <= 0) return;
	    }	

	    int                  count = cvantsCount;
	    if (cvantsCount >= _cvants.length) count = _cvants.length;

	    for (int i=0; i<count; i++){
		Cvant cvant      = _cvants[i];
		if (cvant == null) {
		    cvant = new Cvant();
		    _cvants[i] = cvant;
		}
		cvant.clear();
		cvant.setTime(_cvanttime);
		cvant.setIsConnected(true);
	    }
	} catch (Throwable e) {

	}

    }

    //clear taken flags for cvants from selected cvant
    //to the right until free cvant
    //include selected 
    public void clearTakenFlagForCvantsAtPos(int position){
	if (_cvants == null) return;
	int  count = _cvants.length;
	if (position >= count) return;
	// A negative position starts at 0; null slots are skipped without ending the walk.
	position = position < 0 ? 0: position;

	Cvant cvant = null;
	try {

	    for (int i = position; i<count; i++){
		cvant = _cvants[i];
		if (cvant != null){
		    if (cvant._isConnected)
			cvant.setIsConnected(false);
		    else
			break;
		}
	    }
	} catch (Throwable e) {

	}

    }

    /**
     * After mapping 9 to 16 and 17 to 32 this returns the larger number, e.g. (8, 17) gives 32 and
     * (16, 9) gives 16.
     */
    private int  getMinCvantTime(int currTime, int newTime){
	switch (newTime) {   
	case 9:
	    newTime = 16;
	    break;	    	    
	case 17:
	    newTime = 32;
	    break;    	    	    

	default:
	    break;
	}

	if (newTime > currTime) return newTime;
	return currTime;
    }

    /**
     * Returns new time divided by old time for the listed pairs, e.g. 8 to 24 gives 3.0 and 32 to
     * 4 gives 0.125; pairs not listed, such as 24 to 8, give 1.0.
     */
    private float getTimeDifK(int oldCvantTime, int newCvantTime){
	float k = 1.0f;	

	switch (oldCvantTime) {
	case 32:
	    switch (newCvantTime) {
	    case 4: k = 0.125f; break;
	    case 8: k = 0.25f;  break;
	    case 16: k = 0.5f;  break;
	    case 12: k = 0.375f;  break;
	    case 24: k = 0.75f;  break;
	    case 20: k = 0.625f;  break; 
	    case 32: k = 1.0f;  break;
	    default:
		break;
	    }	
	    break;

	case 24:
	    switch (newCvantTime) {
	    case 4: k = 0.166666667f;  break;
	    case 12: k = 0.5f;  break;
	    default:
		break;
	    } 
	    break;

	case 20:
	    switch (newCvantTime) {
	    case 4: k = 0.2f; break;
	    default:
		break;
	    }
	    break;

	case 16:
	    switch (newCvantTime) {
	    case 4: k = 0.25f;  break;
	    case 8: k = 0.5f;   break;
	    case 32: k = 2.0f;  break;
	    case 12: k = 0.75f;  break;
	    case 24: k = 1.5f;  break;
	    case 20: k = 1.25f;  break;
	    default:
		break;
	    }
	    break;

	case 12:
	    switch (newCvantTime) {
	    case 4: k = 0.333333334f; break;
	    case 24: k = 2.0f;  break;	    
	    default:
		break;
	    }
	    break;

	case 8:
	    switch (newCvantTime) {
	    case 4: k = 0.5f;  break;
	    case 16: k = 2.0f;   break;
	    case 32: k = 4.0f;   break;
	    case 12: k = 1.5f;   break;
	    case 24: k = 3.0f;    break;
	    case 20: k = 2.5f;    break;
	    default:
		break;
	    }
	    break;

	case 4:
	    switch (newCvantTime) {
	    case 8: k = 2.0f;   break;
	    case 16: k = 4.0f;  break;
	    case 32: k = 8.0f;  break;
	    case 12: k = 3.0f;  break;
	    case 24: k = 6.0f; break;
	    case 20: k = 5.0f; break;
	    default:
		break;
	    }
	    break;

	default:	    
	    break;
	}
	return k;
    }


}
