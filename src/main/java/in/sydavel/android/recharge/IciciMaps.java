/*
 * Static lookup from ServiceEnum to a service code string, filled once in a static initializer,
 * mostly with each constant's own name.
 */
package in.sydavel.android.recharge;

import in.sydavel.android.data.model.ServiceEnum;

import java.util.HashMap;
import java.util.Map;

public class IciciMaps {
	
	/**
	 * A service that was never put here makes getServiceCode return null.
	 */
	public static Map<ServiceEnum, String> serviceMap = new HashMap<ServiceEnum, String>();
	static {
		serviceMap.put(ServiceEnum.Airtel, ServiceEnum.Airtel.name());
		serviceMap.put(ServiceEnum.Aircel, ServiceEnum.Aircel.name());
		serviceMap.put(ServiceEnum.BSNL, ServiceEnum.BSNL.name());
		serviceMap.put(ServiceEnum.MTNL, ServiceEnum.MTNL.name());
		serviceMap.put(ServiceEnum.MTS, ServiceEnum.MTS.name());
		serviceMap.put(ServiceEnum.Idea, ServiceEnum.Idea.name());
		serviceMap.put(ServiceEnum.RelianceGSM, ServiceEnum.RelianceGSM.name());
		// Reliance4G shares the RelianceGSM code, so both resolve to "RelianceGSM".
		serviceMap.put(ServiceEnum.Reliance4G, ServiceEnum.RelianceGSM.name());
		serviceMap.put(ServiceEnum.Docomo, ServiceEnum.Docomo.name());
		serviceMap.put(ServiceEnum.Indicom, ServiceEnum.Indicom.name());
		serviceMap.put(ServiceEnum.T24, ServiceEnum.T24.name());
		serviceMap.put(ServiceEnum.Uninor, ServiceEnum.Uninor.name());
		serviceMap.put(ServiceEnum.Vodafone, ServiceEnum.Vodafone.name());
	}
	
	/**
	 * For example, ServiceEnum.BSNL yields "BSNL".
	 */
	public static String getServiceCode(ServiceEnum service) {
		return serviceMap.get(service);
	}
	
}
