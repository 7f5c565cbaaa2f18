package com.ti.common.core;

/**
 * Host stand-in: device and tool-chain kinds of a project.
 */
public interface ICommonTypes {

	enum DeviceFamily { ARM, C2000, C6000, MSP430 }

	/** Processor variants; the name is the core that RTSC target names end with. */
	enum DeviceVariant { M3, M4, M4F, A8, C28, C28_FPU32, C64P, C674, MSP430X }

	enum ToolChain { TI, GNU }

	enum Endianness { LITTLE, BIG, BE8, BE32 }

	enum OutputFormat { COFF, ELF }
}
