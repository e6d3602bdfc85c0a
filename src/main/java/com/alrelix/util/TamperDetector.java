// OS 변조(루팅) 검사: SiboongApplication 이 화면이 다시 보일 때마다 isTampered() 를 부른다. true 면 그 화면을 닫는다.
// RootDetector 의 Context 가 필요 없는 두 검사(su 파일, test-keys 로 서명된 시스템)를 쓰고, 결과는 한 번만 구해 둔다.
package com.alrelix.util;

import com.igaworks.displayad.part.onespot.video.network.RootDetector;

public class TamperDetector {

	private Boolean tampered = null;

	public TamperDetector() {
	}

	public boolean isTampered() {
		if (tampered == null) {
			tampered = RootDetector.hasSuBinary(null) || RootDetector.hasTestKeys();
		}
		return tampered;
	}
}
