/*
 * Builds a fixed catalog of MsModel settings keyed by ModelName, one entry per put below, and
 * getModel looks one up. The map is static, so each construction puts the same entries into one
 * shared map again; getModel returns null for a name that has no entry, such as ElefantsTemp.
 */
package de.norrenor.cardboard.gl;

import java.util.HashMap;

public class MsModelsGifa {

    enum ModelName{
        CarBodyTracer,
        CarTempXray,
        ElefantsFraqLiq,
        ElefantsPalm,
        ElefantsTemp,
        MagmaLogo,
        MagmaLogoTracer,
        CylinderHead,
        CVTGetriebeTracer,
        PeltonadTempSol
    }

    private static HashMap<ModelName, MsModel> modelList = new HashMap<>();

    public MsModelsGifa(){
        // Only CarBodyTracer receives this array, which ModelReader uses as the x-ray body offset:
        // its second component shifts the body by -0.025.
        float[] offset = {0f, -0.025f, 0f};
        // Tracer frames without faces at 20, 24, ..., 108 with an x-ray body, played forward and
        // back.
        modelList.put(ModelName.CarBodyTracer, new MsModel("",
                "car/Tracer_25/Tracer_25",
                "car/body/car_Body-grob",
                false,
                20,
                109,
                4,
                false,
                offset,
                true));

        // Frames with faces at 0, 2, ..., 16 over the same body with the default zero offset; end
        // 18 pads names to two digits, as in _02.
        modelList.put(ModelName.CarTempXray, new MsModel("",
                "car/tempxray/TempXay",
                "car/body/car_Body-grob",
                false,
                0,
                18,
                2,
                true,
                true));

        modelList.put(ModelName.CVTGetriebeTracer, new MsModel("",
                "CVTGetriebe/Tracer/Flow_Tracer",
                "CVTGetriebe/Body/CVT",
                false,
                0,
                117,
                1,
                false,
                true));

        // Play back is off, so after the last frame ModelReader restarts at index 0.
        modelList.put(ModelName.ElefantsFraqLiq, new MsModel("",
                "Elefants/FracLiq/Fraction_Liquid",
                "",
                false,
                0,
                42,
                3,
                true,
                false));

        modelList.put(ModelName.ElefantsPalm, new MsModel("",
                "ElefantsPalm/Temperature",
                "",
                false,
                0,
                20,
                1,
                true,
                false));

        modelList.put(ModelName.MagmaLogo, new MsModel("",
                "MagmaLogo/Temp",
                "",
                false,
                0,
                20,
                1,
                true,
                false));

        modelList.put(ModelName.MagmaLogoTracer, new MsModel("",
                "MagmaLogo/tracer/FlowTracer",
                "MagmaLogo/body/body",
                false,
                0,
                124,
                2,
                false,
                true));

        // End 3 has one digit, so names get no padding: _0, _1, _2.
        modelList.put(ModelName.CylinderHead, new MsModel("",
                "Cyl/Fraction_Liquid",
                "",
                false,
                0,
                3,
                1,
                true,
                false));

        modelList.put(ModelName.PeltonadTempSol, new MsModel("",
                "PRad/TSol",
                "",
                false,
                0,
                23,
                2,
                true,
                false));
    }
    
    public MsModel getModel(ModelName name){    	
    	return modelList.get(name);
    }
}
